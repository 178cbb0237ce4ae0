/*
 * Drives a persisted deletion request through to completion. request records a REQUESTED state,
 * declines further uploads and schedules work. continueDeletion stops uploads, sends the token to
 * the server, and stores either the reply or the error. finishCompleted clears enrollment only
 * once the stored status is COMPLETED for the current installation.
 */
package de.pridavio.upload

class ResearchDataDeletion(
    private val store: ResearchDeletionPersistence,
    private val installationId: () -> String?,
    private val token: () -> String?,
    private val declineUploads: () -> Unit,
    private val stopUploads: suspend () -> Unit,
    private val clearEnrollment: () -> Unit,
    private val requestDeletion: (String) -> ResearchDeletionResponse,
    private val schedule: () -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {
    fun request() {
        val current = store.load()
        if (!current.open) {
            // Without a token, no new request is recorded, and nothing is declined or scheduled.
            token() ?: return
            val timestamp = now()
            store.save(ResearchDeletionState(installationId = installationId(), status = ResearchDeletionStatus.REQUESTED, requestedAt = timestamp, updatedAt = timestamp))
        }
        declineUploads()
        schedule()
    }

    /** Returns true when the deletion should be retried later. */
    suspend fun continueDeletion(): Boolean {
        val current = store.load()
        if (!current.open) {
            finishCompleted()
            return false
        }
        declineUploads()
        return try {
            stopUploads()
            val installationToken = token() ?: throw ResearchApiException("AUTH_REQUIRED", transient = false)
            // A changed installation id means the stored request no longer matches this token, so
            // the request fails permanently.
            if (installationId() != current.installationId) throw ResearchApiException("INVALID_TOKEN", transient = false)
            val response = requestDeletion(installationToken)
            store.save(current.copy(
                deletionRequestId = response.deletionRequestId,
                status = response.status,
                updatedAt = now(),
                deletedUploadCount = response.deletedUploadCount,
                error = null,
                open = response.status == ResearchDeletionStatus.PENDING,
            ))
            finishCompleted()
            response.status == ResearchDeletionStatus.PENDING
        } catch (exception: ResearchApiException) {
            // A transient error keeps the request open and asks for a retry; a permanent one
            // closes it and records the error code.
            store.save(current.copy(updatedAt = now(), error = exception.errorCode, open = exception.transient))
            exception.transient
        }
    }

    fun finishCompleted() {
        val current = store.load()
        if (current.status == ResearchDeletionStatus.COMPLETED && current.installationId == installationId()) clearEnrollment()
    }
}
