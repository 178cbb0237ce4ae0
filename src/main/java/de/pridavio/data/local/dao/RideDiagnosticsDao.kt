/*
 * Writes ride diagnostics by replacement and reads them by rideId, either once or as a Flow.
 */
package de.pridavio.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import de.pridavio.data.local.entity.RideDiagnosticsEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface RideDiagnosticsDao {
    /**
     * REPLACE deletes any row that conflicts on a key and inserts the new one, so repeated upserts
     * overwrite instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: RideDiagnosticsEntity)

    @Query("SELECT * FROM ride_diagnostics WHERE rideId = :rideId")
    suspend fun findForRide(rideId: String): RideDiagnosticsEntity?

    @Query("SELECT * FROM ride_diagnostics WHERE rideId = :rideId")
    fun observeForRide(rideId: String): Flow<RideDiagnosticsEntity?>
}
