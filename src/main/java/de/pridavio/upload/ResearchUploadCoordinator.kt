/*
 * Entry points that ask a fresh ResearchUploadRepository, built on the application context, to
 * queue a ride or static check when eligible.
 */
package de.pridavio.upload

import android.content.Context

object ResearchUploadCoordinator {
    suspend fun queueRide(context: Context, rideId: String) {
        // runCatching discards every exception, so callers never learn whether queuing succeeded.
        runCatching {
            ResearchUploadRepository(context.applicationContext).queueRideIfEligible(rideId)
        }
    }

    suspend fun queueStaticCheck(context: Context, checkId: String) {
        runCatching {
            ResearchUploadRepository(context.applicationContext).queueStaticCheckIfEligible(checkId)
        }
    }
}
