/*
 * Keeps the research upload consent and the historical upload decision in preferences and mirrors
 * them as state flows. Stored consent is read through readConsent, which falls back to a default
 * consent whenever a field is missing or unparsable, or the version is not 1. enabled follows
 * allowsAutomaticUploads of whatever consent is current. setConsent writes to preferences before
 * updating both flows, and a grant also resets the historical decision.
 */
package de.pridavio.upload

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class ResearchSharingStore(private val preferences: ResearchSharingPreferences) {
    constructor(context: Context) : this(SharedResearchSharingPreferences(context.applicationContext))

    private val mutableConsent = MutableStateFlow(
        readConsent(preferences)
    )
    val consent: StateFlow<ResearchUploadConsent> = mutableConsent.asStateFlow()

    private val mutableEnabled = MutableStateFlow(mutableConsent.value.allowsAutomaticUploads)
    val enabled: StateFlow<Boolean> = mutableEnabled.asStateFlow()

    /**
     * A stored name that is unknown or missing becomes UNDECIDED rather than throwing.
     */
    private val mutableHistoricalDecision = MutableStateFlow(
        preferences.historicalDecision()?.let { value ->
            runCatching { HistoricalUploadDecision.valueOf(value) }.getOrNull()
        } ?: HistoricalUploadDecision.UNDECIDED
    )
    val historicalDecision: StateFlow<HistoricalUploadDecision> =
        mutableHistoricalDecision.asStateFlow()

    /** Persists an explicit decision under consent version 1. */
    fun setConsent(
        decision: ResearchUploadConsentDecision,
        decidedAtEpochMillis: Long = System.currentTimeMillis()
    ) {
        // A caller passing NOT_ASKED gets an IllegalArgumentException before anything is written.
        require(decision != ResearchUploadConsentDecision.NOT_ASKED) {
            "NOT_ASKED is an absence of a decision."
        }
        preferences.writeConsent(decision.name, 1, decidedAtEpochMillis)
        val updated = ResearchUploadConsent(decision, 1, decidedAtEpochMillis)
        mutableConsent.value = updated
        mutableEnabled.value = updated.allowsAutomaticUploads
        if (decision == ResearchUploadConsentDecision.GRANTED) {
            // A new grant resets the historical upload decision.
            setHistoricalDecision(HistoricalUploadDecision.UNDECIDED)
        }
    }

    /**
     * Reads the preferences again instead of using the consent flow, so it reflects what they hold
     * at call time, even if another store instance wrote them.
     */
    fun isAutomaticUploadAllowedNow(): Boolean =
        readConsent(preferences).allowsAutomaticUploads

    fun setHistoricalDecision(value: HistoricalUploadDecision) {
        preferences.writeHistoricalDecision(value.name)
        mutableHistoricalDecision.value = value
    }

    private companion object {
        fun readConsent(preferences: ResearchSharingPreferences): ResearchUploadConsent {
            val decision = preferences.consentDecision()
                ?.let { value -> runCatching { ResearchUploadConsentDecision.valueOf(value) }.getOrNull() }
                ?: return ResearchUploadConsent()
            val version = preferences.consentVersion() ?: return ResearchUploadConsent()
            // A timestamp of zero or below counts as missing, so such a record reads as the
            // default consent.
            val decidedAt = preferences.consentDecidedAtEpochMillis()?.takeIf { value -> value > 0 }
                ?: return ResearchUploadConsent()
            // For example, a stored GRANTED with version 2 and a positive timestamp still yields
            // the default consent.
            return if (
                version == 1 &&
                decision != ResearchUploadConsentDecision.NOT_ASKED
            ) {
                ResearchUploadConsent(decision, version, decidedAt)
            } else {
                // Any other stored version forces a new decision.
                ResearchUploadConsent()
            }
        }
    }
}
