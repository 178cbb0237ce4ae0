/*
 * Reads and stores per-ride sensor metadata rows, sorted by sensor type and then by capture
 * wall-clock time.
 */
package de.pridavio.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import de.pridavio.data.local.entity.RideSensorMetadataEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface RideSensorMetadataDao {
    @Query("SELECT * FROM ride_sensor_metadata WHERE rideId = :rideId ORDER BY sensorType, capturedAtWallMillis")
    suspend fun findForRide(rideId: String): List<RideSensorMetadataEntity>

    @Query("SELECT * FROM ride_sensor_metadata WHERE rideId = :rideId ORDER BY sensorType, capturedAtWallMillis")
    fun observeForRide(rideId: String): Flow<List<RideSensorMetadataEntity>>

    /**
     * IGNORE skips rows that conflict on a key, so inserting the same metadata again leaves the
     * stored rows unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(rows: List<RideSensorMetadataEntity>)
}
