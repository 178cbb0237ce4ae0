/*
 * Immutable screen state for research sharing, combining consent, enrollment, historical-upload
 * choice, uploads and deletion progress; every count is recomputed from the uploads' state strings
 * on each read.
 */
package de.pridavio.upload

import de.pridavio.data.local.entity.ResearchUploadEntity

data class ResearchSharingUiState(
    val consent: ResearchUploadConsent = ResearchUploadConsent(),
    val enrolled: Boolean = false,
    val installationId: String? = null,
    val backendConfigured: Boolean = false,
    val enrollmentMessage: String? = null,
    val existingArtifactCount: Int = 0,
    val historicalDecision: HistoricalUploadDecision = HistoricalUploadDecision.UNDECIDED,
    val uploads: List<ResearchUploadEntity> = emptyList(),
    val deletion: ResearchDeletionState = ResearchDeletionState()
) {
    val enabled: Boolean get() = consent.allowsAutomaticUploads
    /**
     * Eight in-progress states fold into one count; an upload whose state matches none of these
     * strings nor the four below is counted nowhere.
     */
    val queuedCount: Int get() = uploads.count { it.state in setOf("LOCAL_ONLY", "PAUSED", "QUEUED", "WAITING_FOR_NETWORK", "INITIALIZING", "UPLOADING", "COMPLETING", "RETRY_PENDING") }
    val pendingValidationCount: Int get() = uploads.count { it.state == "PENDING_VALIDATION" }
    val validatedCount: Int get() = uploads.count { it.state == "VALIDATED" }
    val rejectedCount: Int get() = uploads.count { it.state == "REJECTED" }
    val failedCount: Int get() = uploads.count { it.state == "FAILED" }
}
