/*
 * Room queries for research overlays and their windows, which are linked by overlayId. An overlay
 * and its windows are written by separate insert calls, and the order of calls decides whether
 * both are stored.
 */
package de.pridavio.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import de.pridavio.data.local.entity.RideResearchOverlayEntity
import de.pridavio.data.local.entity.RideResearchOverlayWindowEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface RideResearchOverlayDao {
    @Query("SELECT COUNT(*) FROM ride_research_overlays")
    suspend fun count(): Long

    /**
     * Results are sorted by generatedAtMonotonicMillis in descending order, so the newest overlay
     * comes first.
     */
    @Query("SELECT * FROM ride_research_overlays WHERE rideId = :rideId ORDER BY generatedAtMonotonicMillis DESC")
    suspend fun findForRide(rideId: String): List<RideResearchOverlayEntity>

    @Query("SELECT * FROM ride_research_overlays WHERE rideId = :rideId ORDER BY generatedAtMonotonicMillis DESC")
    fun observeForRide(rideId: String): Flow<List<RideResearchOverlayEntity>>

    /**
     * LIMIT 1 returns at most one row, and the result is null when nothing matches.
     */
    @Query("SELECT * FROM ride_research_overlays WHERE overlayId = :overlayId LIMIT 1")
    suspend fun findById(overlayId: String): RideResearchOverlayEntity?

    @Query("SELECT * FROM ride_research_overlays WHERE artifactHash = :artifactHash LIMIT 1")
    suspend fun findByArtifactHash(artifactHash: String): RideResearchOverlayEntity?

    @Query("SELECT COUNT(*) FROM ride_research_overlay_windows WHERE overlayId = :overlayId")
    suspend fun countWindows(overlayId: String): Long

    @Query("SELECT * FROM ride_research_overlay_windows WHERE overlayId = :overlayId ORDER BY sequence ASC")
    suspend fun findWindows(overlayId: String): List<RideResearchOverlayWindowEntity>

    /**
     * Returns the number of deleted rows, which is 0 when the id is absent.
     */
    @Query("DELETE FROM ride_research_overlays WHERE overlayId = :overlayId")
    suspend fun deleteById(overlayId: String): Int

    /**
     * The default conflict strategy is ABORT, so inserting a row whose primary key already exists
     * throws.
     */
    @Insert
    suspend fun insertOverlay(overlay: RideResearchOverlayEntity)

    @Insert
    suspend fun insertWindows(windows: List<RideResearchOverlayWindowEntity>)
}
