/*
 * Stores rides and moves them from RECORDING to a final status. Rides are read singly, latest
 * first, by status, or as summaries with per-ride sample counts from imu_samples and
 * location_samples. The summaries are observed as Flows that update when the tables they read
 * change.
 */
package de.pridavio.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import de.pridavio.data.local.entity.RideEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface RideDao {
    /**
     * IGNORE leaves an existing ride with the same key unchanged and raises no error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(ride: RideEntity)

    @Query("SELECT COUNT(*) FROM rides")
    suspend fun count(): Long

    /**
     * This query and the next read the same row by id, the second mapped into RideFingerprintRow,
     * and each returns null for an unknown id. findLatest breaks ties in start time by
     * startedElapsedRealtimeNanos.
     */
    @Query("SELECT * FROM rides WHERE id = :rideId")
    suspend fun findById(rideId: String): RideEntity?

    @Query("SELECT * FROM rides WHERE id = :rideId")
    suspend fun findFingerprintRow(rideId: String): RideFingerprintRow?

    @Query("SELECT * FROM rides ORDER BY startedAtEpochMillis DESC, startedElapsedRealtimeNanos DESC LIMIT 1")
    suspend fun findLatest(): RideEntity?

    @Query(
        "\n" +
            "        UPDATE rides\n" +
            "        SET status = :status,\n" +
            "            endedAtEpochMillis = :endedAtEpochMillis,\n" +
            "            endedElapsedRealtimeNanos = :endedElapsedRealtimeNanos,\n" +
            "            stopReason = :stopReason\n" +
            "        WHERE id = :rideId AND status = 'RECORDING'\n" +
            "        ",
    )
    /**
     * The status = 'RECORDING' guard makes finalizing happen once. The first call returns 1; a
     * repeat, or a call for an already stopped ride, returns 0 and changes nothing.
     */
    suspend fun finalizeRide(
        rideId: String,
        status: String,
        endedAtEpochMillis: Long,
        endedElapsedRealtimeNanos: Long,
        stopReason: String,
    ): Int

    /**
     * Only rides still in RECORDING are returned; a ride already finalized is not found again.
     */
    @Query("SELECT * FROM rides WHERE status = 'RECORDING'")
    suspend fun findRecordingRides(): List<RideEntity>

    /**
     * Only STOPPED and COMPLETED rides count as exportable, with the oldest start first.
     */
    @Query("SELECT id FROM rides WHERE status IN ('STOPPED', 'COMPLETED') ORDER BY startedAtEpochMillis")
    suspend fun findExportableRideIds(): List<String>

    /**
     * Each correlated subquery counts one ride's samples, so a ride with none still appears, with
     * a count of 0.
     */
    @Query(
        "\n" +
            "        SELECT rides.id AS rideId,\n" +
            "               rides.startedAtEpochMillis AS startedAtEpochMillis,\n" +
            "               rides.startedElapsedRealtimeNanos AS startedElapsedRealtimeNanos,\n" +
            "               rides.endedAtEpochMillis AS endedAtEpochMillis,\n" +
            "               rides.deviceModel AS deviceModel,\n" +
            "               rides.androidSdkInt AS androidSdkInt,\n" +
            "               (SELECT COUNT(*) FROM imu_samples WHERE imu_samples.rideId = rides.id) AS imuSampleCount,\n" +
            "               (SELECT COUNT(*) FROM location_samples WHERE location_samples.rideId = rides.id) AS locationSampleCount\n" +
            "        FROM rides\n" +
            "        ORDER BY startedAtEpochMillis DESC, startedElapsedRealtimeNanos DESC\n" +
            "        ",
    )
    fun observeRideSummaries(): Flow<List<RideSummaryRow>>

    @Query(
        "\n" +
            "        SELECT rides.id AS rideId,\n" +
            "               rides.startedAtEpochMillis AS startedAtEpochMillis,\n" +
            "               rides.startedElapsedRealtimeNanos AS startedElapsedRealtimeNanos,\n" +
            "               rides.endedAtEpochMillis AS endedAtEpochMillis,\n" +
            "               rides.deviceModel AS deviceModel,\n" +
            "               rides.androidSdkInt AS androidSdkInt,\n" +
            "               (SELECT COUNT(*) FROM imu_samples WHERE imu_samples.rideId = rides.id) AS imuSampleCount,\n" +
            "               (SELECT COUNT(*) FROM location_samples WHERE location_samples.rideId = rides.id) AS locationSampleCount\n" +
            "        FROM rides\n" +
            "        WHERE rides.id = :rideId\n" +
            "        ",
    )
    /**
     * Emits null while no ride has this id, then the summary once the ride exists.
     */
    fun observeRideSummary(rideId: String): Flow<RideSummaryRow?>
}
