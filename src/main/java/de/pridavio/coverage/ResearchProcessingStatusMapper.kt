/*
 * Collapses all RIDE_EXPORT upload rows of a ride into one user-visible status. It checks from the
 * most advanced stage down to problems, so the order of the rows never changes the result. A ride
 * with no matching rows stays on device.
 */
package de.pridavio.coverage

import de.pridavio.data.local.entity.ResearchUploadEntity

object ResearchProcessingStatusMapper {
    /**
     * Derives one status for a ride from all of its RIDE_EXPORT upload rows,
     * rather than naively taking the first one.
     */
    fun forRide(
        rideId: String,
        uploads: List<ResearchUploadEntity>
    ): ResearchProcessingStatus {
        val rideUploads = uploads
            .filter { it.artifactType == "RIDE_EXPORT" && it.sourceEntityId == rideId }
        if (rideUploads.isEmpty()) return ResearchProcessingStatus.ON_DEVICE

        // Priority: most-advanced state wins regardless of row ordering.
        fun hasState(vararg states: String) = rideUploads.any { it.state in states }
        fun hasServerStatus(vararg serverStatuses: String) = rideUploads.any { it.serverStatus in serverStatuses }

        return when {
            // A VALIDATED state or server status on any row wins even if another row of the same
            // ride failed, so FINISHED outranks PROBLEM.
            hasState("VALIDATED") || hasServerStatus("VALIDATED") -> ResearchProcessingStatus.FINISHED
            hasState("PENDING_VALIDATION") ||
                hasServerStatus("PENDING_VALIDATION", "VALIDATING", "VALIDATION_RETRY_PENDING") ->
                ResearchProcessingStatus.PROCESSING
            hasState("INITIALIZING", "UPLOADING", "COMPLETING") -> ResearchProcessingStatus.UPLOADING
            hasState("QUEUED", "WAITING_FOR_NETWORK", "RETRY_PENDING") ->
                ResearchProcessingStatus.WAITING_FOR_CONNECTION
            // This is reached only when no row matched an earlier stage, and rows with unlisted
            // states fall through to ON_DEVICE.
            hasState("REJECTED", "FAILED") -> ResearchProcessingStatus.PROBLEM
            else -> ResearchProcessingStatus.ON_DEVICE
        }
    }
}
