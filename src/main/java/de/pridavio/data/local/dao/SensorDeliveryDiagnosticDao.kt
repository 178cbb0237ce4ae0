package de.pridavio.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import de.pridavio.data.local.entity.SensorDeliveryDiagnosticEntity

@Dao
interface SensorDeliveryDiagnosticDao {
    @Insert
    suspend fun insert(row: SensorDeliveryDiagnosticEntity): Long

    /**
     * Rows are sorted by event time, then by id, so events at the same time keep insert order.
     */
    @Query(
        "SELECT * FROM sensor_delivery_diagnostics WHERE rideId = :rideId " +
            "ORDER BY eventElapsedRealtimeNanos, id",
    )
    suspend fun findForRide(rideId: String): List<SensorDeliveryDiagnosticEntity>
}
