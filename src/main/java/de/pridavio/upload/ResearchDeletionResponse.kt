/*
 * Holds the server's deletion reply; a PENDING status keeps the local request open for a retry.
 */
package de.pridavio.upload

data class ResearchDeletionResponse(
    val deletionRequestId: String,
    val status: ResearchDeletionStatus,
    val deletedUploadCount: Int,
    val requestId: String,
)
