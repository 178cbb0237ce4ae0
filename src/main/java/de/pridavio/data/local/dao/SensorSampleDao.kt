package de.pridavio.data.local.dao

import android.database.Cursor

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import de.pridavio.data.local.entity.SensorSampleEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface SensorSampleDao {
    /** Inserts a batch of samples. */
    @Insert
    suspend fun insertAll(samples: List<SensorSampleEntity>)

    /**
     * Returns 0 for a ride with no samples, because COUNT(*) still yields one row.
     */
    @Query("SELECT COUNT(*) FROM sensor_samples WHERE rideId = :rideId")
    suspend fun countForRide(rideId: String): Long

    /**
     * Per-sensor sample totals for a ride, re-emitted whenever sensor_samples changes
     * (a sensor without samples simply never appears as a row).
     */
    @Query(
        """
        SELECT sensorType, COUNT(*) AS sampleCount
        FROM sensor_samples
        WHERE rideId = :rideId
        GROUP BY sensorType
        ORDER BY sensorType
        """
    )
    fun observeCountsBySensorType(rideId: String): Flow<List<SensorTypeCountRow>>

    /**
     * A ride's samples ordered by event time as a raw [Cursor], so the caller can read them
     * row by row.
     */
    @Query(
        """
        SELECT id, rideId, sensorType, eventTimestampNanos, valueCount,
               value0, value1, value2, value3, value4, accuracy
        FROM sensor_samples
        WHERE rideId = :rideId
        ORDER BY eventTimestampNanos ASC, id ASC
        """
    )
    /**
     * This is not suspend, so the query runs on the calling thread. The caller owns the returned
     * Cursor and must close it.
     */
    fun exportCursor(rideId: String): Cursor
}
