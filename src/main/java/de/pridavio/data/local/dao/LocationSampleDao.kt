/*
 * Declares the Room queries over the location_samples table, each scoped to one ride by rideId.
 * Writes arrive as batches, and reads come as a count, a live first/last timestamp pair, a typed
 * route list or raw cursors. Every ordered read sorts by elapsedRealtimeNanos and then id, so
 * equal timestamps still come back in a fixed order.
 */
package de.pridavio.data.local.dao

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import de.pridavio.data.local.entity.LocationSampleEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface LocationSampleDao {
    /**
     * ABORT makes a key conflict fail the call, and because the batch runs in one transaction,
     * none of the list is kept.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertAll(samples: List<LocationSampleEntity>)

    @Query("SELECT COUNT(*) FROM location_samples WHERE rideId = :rideId")
    suspend fun countForRide(rideId: String): Long

    /**
     * MIN and MAX without GROUP BY always yield one row, and a ride with no samples gives NULL for
     * both.
     */
    @Query(
        "\n" +
            "        SELECT MIN(elapsedRealtimeNanos) AS firstElapsedRealtimeNanos,\n" +
            "               MAX(elapsedRealtimeNanos) AS lastElapsedRealtimeNanos\n" +
            "        FROM location_samples\n" +
            "        WHERE rideId = :rideId\n" +
            "        ",
    )
    fun observeTimeRange(rideId: String): Flow<LocationTimeRangeRow>

    @Query(
        "\n" +
            "        SELECT id, latitude, longitude, horizontalAccuracyMeters,\n" +
            "               epochTimeMillis, elapsedRealtimeNanos\n" +
            "        FROM location_samples\n" +
            "        WHERE rideId = :rideId\n" +
            "        ORDER BY elapsedRealtimeNanos ASC, id ASC\n" +
            "        ",
    )
    suspend fun findRouteLocations(rideId: String): List<RouteLocationRow>

    @Query(
        "\n" +
            "        SELECT latitude, longitude\n" +
            "        FROM location_samples\n" +
            "        WHERE rideId = :rideId\n" +
            "        ORDER BY elapsedRealtimeNanos ASC, id ASC\n" +
            "        ",
    )
    /**
     * Returns an open Cursor of latitude/longitude pairs in route order, which the caller must
     * close.
     */
    fun routePreviewCursor(rideId: String): Cursor

    @Query(
        "\n" +
            "        SELECT latitude, longitude, horizontalAccuracyMeters, elapsedRealtimeNanos, isMock\n" +
            "        FROM location_samples\n" +
            "        WHERE rideId = :rideId\n" +
            "        ORDER BY elapsedRealtimeNanos ASC, id ASC\n" +
            "        ",
    )
    fun coverageCursor(rideId: String): Cursor

    @Query(
        "\n" +
            "        SELECT id, rideId, latitude, longitude, speedMetersPerSecond,\n" +
            "               speedAccuracyMetersPerSecond, horizontalAccuracyMeters,\n" +
            "               epochTimeMillis, elapsedRealtimeNanos, elapsedRealtimeUncertaintyNanos,\n" +
            "               provider, isMock\n" +
            "        FROM location_samples\n" +
            "        WHERE rideId = :rideId\n" +
            "        ORDER BY elapsedRealtimeNanos ASC, id ASC\n" +
            "        ",
    )
    /**
     * Selects every column the insert writes, in the same order.
     */
    fun exportCursor(rideId: String): Cursor
}
