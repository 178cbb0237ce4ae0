package de.pridavio.upload

enum class ResearchUploadConsentDecision { NOT_ASKED, GRANTED, DECLINED }

/**
 * The no-argument value means no decision has been recorded yet.
 */
data class ResearchUploadConsent(
    val decision: ResearchUploadConsentDecision = ResearchUploadConsentDecision.NOT_ASKED,
    val version: Int? = null,
    val decidedAtEpochMillis: Long? = null,
) {
    val allowsAutomaticUploads: Boolean get() = decision == ResearchUploadConsentDecision.GRANTED
}
