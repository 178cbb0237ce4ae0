/*
 * Closes out rides left in the recording state, marking each INTERRUPTED with the detection time
 * as its end. recoverOnce guards recover with a mutex and a per-process flag; recover takes the
 * database and both timestamps from its caller.
 */
package de.pridavio.data.recording

import android.content.Context
import android.os.SystemClock
import de.pridavio.data.local.RoadSurfaceDatabase
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object RideRecovery {
    private val mutex = Mutex()
    private var recoveredInThisProcess = false

    // Runs recovery at most once per process; later calls report 0.
    suspend fun recoverOnce(context: Context): Int = mutex.withLock {
        // Later or concurrent callers wait for the lock, then get 0 instead of scanning again.
        if (recoveredInThisProcess) return@withLock 0
        val database = RoadSurfaceDatabase.getInstance(context)
        val recovered = recover(
            database = database,
            detectedAtEpochMillis = System.currentTimeMillis(),
            detectedAtElapsedNanos = SystemClock.elapsedRealtimeNanos(),
        )
        // The flag is set only after recover returns, so if recover throws, a later call tries
        // again.
        recoveredInThisProcess = true
        recovered
    }

    // Marks rides still in the recording state as interrupted and returns how many were found.
    suspend fun recover(
        database: RoadSurfaceDatabase,
        detectedAtEpochMillis: Long,
        detectedAtElapsedNanos: Long,
    ): Int {
        val orphans = database.rideDao().findRecordingRides()
        orphans.forEach { ride ->
            database.rideDao().finalizeRide(
                rideId = ride.id,
                status = "INTERRUPTED",
                endedAtEpochMillis = detectedAtEpochMillis,
                endedElapsedRealtimeNanos = detectedAtElapsedNanos,
                stopReason = "Recovered after process restart; end time is interruption detection time.",
            )
        }
        return orphans.size
    }
}
