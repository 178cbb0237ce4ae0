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
     * Rows are sorted by requested rate, then report mode. SQL leaves the order of rows that tie
     * on both unspecified.
     */
    @Query(
        "SELECT * FROM sensor_delivery_diagnostic WHERE rideId = :rideId " +
            "ORDER BY requestedRateHz, reportMode",
    )
    suspend fun findForRide(rideId: String): List<SensorDeliveryDiagnosticEntity>
}
