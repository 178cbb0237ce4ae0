/*
 * Defines which upload-state moves are legal and how server status strings map onto local states.
 * canTransitionTo is a whitelist keyed by the current state. localStateForServerStatus returns
 * null for statuses with no local counterpart, so callers must handle that case.
 */
package de.pridavio.upload

/**
 * Returns true only when next is listed for the current state. No state lists itself, so
 * QUEUED.canTransitionTo(QUEUED) is false. No state lists LOCAL_ONLY, so nothing can return to it.
 */
internal fun ResearchUploadState.canTransitionTo(next: ResearchUploadState): Boolean = when (this) {
    ResearchUploadState.LOCAL_ONLY -> next in setOf(
        ResearchUploadState.PAUSED,
        ResearchUploadState.QUEUED,
        ResearchUploadState.WAITING_FOR_NETWORK,
    )
    ResearchUploadState.PAUSED -> next in setOf(
        ResearchUploadState.QUEUED,
        ResearchUploadState.INITIALIZING,
        ResearchUploadState.FAILED,
    )
    ResearchUploadState.QUEUED -> next in setOf(
        ResearchUploadState.PAUSED,
        ResearchUploadState.WAITING_FOR_NETWORK,
        ResearchUploadState.INITIALIZING,
        ResearchUploadState.FAILED,
    )
    ResearchUploadState.WAITING_FOR_NETWORK -> next in setOf(
        ResearchUploadState.PAUSED,
        ResearchUploadState.QUEUED,
        ResearchUploadState.INITIALIZING,
        ResearchUploadState.FAILED,
    )
    // INITIALIZING may go straight to PENDING_VALIDATION, VALIDATED or REJECTED without passing
    // through UPLOADING.
    ResearchUploadState.INITIALIZING -> next in setOf(
        ResearchUploadState.UPLOADING,
        ResearchUploadState.PENDING_VALIDATION,
        ResearchUploadState.VALIDATED,
        ResearchUploadState.REJECTED,
        ResearchUploadState.RETRY_PENDING,
        ResearchUploadState.FAILED,
    )
    ResearchUploadState.UPLOADING -> next in setOf(
        ResearchUploadState.COMPLETING,
        ResearchUploadState.RETRY_PENDING,
        ResearchUploadState.FAILED,
    )
    ResearchUploadState.COMPLETING -> next in setOf(
        ResearchUploadState.PENDING_VALIDATION,
        ResearchUploadState.VALIDATED,
        ResearchUploadState.REJECTED,
        ResearchUploadState.RETRY_PENDING,
        ResearchUploadState.FAILED,
    )
    ResearchUploadState.RETRY_PENDING -> next in setOf(
        ResearchUploadState.PAUSED,
        ResearchUploadState.INITIALIZING,
        ResearchUploadState.WAITING_FOR_NETWORK,
        ResearchUploadState.FAILED,
    )
    // Once an upload awaits validation, only the two verdicts are reachable, with no retry or
    // failure.
    ResearchUploadState.PENDING_VALIDATION -> next in setOf(
        ResearchUploadState.VALIDATED,
        ResearchUploadState.REJECTED,
    )
    // These states are terminal: nothing leaves VALIDATED, REJECTED or FAILED.
    ResearchUploadState.VALIDATED,
    ResearchUploadState.REJECTED,
    ResearchUploadState.FAILED -> false
}

/**
 * Three server spellings collapse into PENDING_VALIDATION. Matching is exact and case-sensitive,
 * so "validated" yields null.
 */
internal fun localStateForServerStatus(status: String): ResearchUploadState? = when (status) {
    "VALIDATED" -> ResearchUploadState.VALIDATED
    "REJECTED" -> ResearchUploadState.REJECTED
    "PENDING_VALIDATION", "VALIDATING", "VALIDATION_RETRY_PENDING" ->
        ResearchUploadState.PENDING_VALIDATION

    else -> null
}
