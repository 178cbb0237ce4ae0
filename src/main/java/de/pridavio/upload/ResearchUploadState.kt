/*
 * Lifecycle states of a research upload; canTransitionTo defines the legal moves between them.
 */
package de.pridavio.upload

enum class ResearchUploadState {
    LOCAL_ONLY,
    PAUSED,
    QUEUED,
    WAITING_FOR_NETWORK,
    INITIALIZING,
    UPLOADING,
    COMPLETING,
    PENDING_VALIDATION,
    VALIDATED,
    REJECTED,
    RETRY_PENDING,
    FAILED,
}
