package de.pridavio.upload

/**
 * REQUESTED is recorded locally before the first server call; PENDING and COMPLETED come from the
 * server.
 */
enum class ResearchDeletionStatus { REQUESTED, PENDING, COMPLETED }

/**
 * The single tracked deletion request. It is open, and so worked on by ResearchDeletionWorker,
 * while requested or pending unless stated otherwise.
 */
data class ResearchDeletionState(
    val installationId: String? = null,
    val status: ResearchDeletionStatus? = null,
    val requestedAt: Long? = null,
    val updatedAt: Long? = null,
    val deletionRequestId: String? = null,
    val deletedUploadCount: Int = 0,
    val error: String? = null,
    val open: Boolean = status == ResearchDeletionStatus.REQUESTED || status == ResearchDeletionStatus.PENDING,
) {
    val errorCode: String? get() = error

    /** An open request is retried by the worker without the user's help. */
    val automaticRetry: Boolean get() = open
}
