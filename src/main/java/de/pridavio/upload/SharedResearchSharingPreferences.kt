/*
 * Persists the upload consent decision, its version and decision time, plus a separate historical
 * decision, in a private SharedPreferences file. The consent readers wrap access in runCatching,
 * so a value stored with the wrong type reads as null instead of throwing.
 */
package de.pridavio.upload

import android.content.Context
import android.content.SharedPreferences

internal class SharedResearchSharingPreferences(context: Context) : ResearchSharingPreferences {
    private val preferences: SharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    override fun consentDecision(): String? =
        runCatching { preferences.getString(KEY_CONSENT_DECISION, null) }.getOrNull()

    override fun consentVersion(): Int? =
        runCatching {
            // contains keeps a missing version as null rather than the default 0, so a stored 0
            // stays distinct from no version.
            if (preferences.contains(KEY_CONSENT_VERSION)) preferences.getInt(KEY_CONSENT_VERSION, 0) else null
        }.getOrNull()

    override fun consentDecidedAtEpochMillis(): Long? =
        runCatching {
            if (preferences.contains(KEY_CONSENT_DECIDED_AT)) preferences.getLong(KEY_CONSENT_DECIDED_AT, 0L) else null
        }.getOrNull()

    /**
     * This read is not wrapped like the consent readers, so a non-string value under this key
     * throws ClassCastException.
     */
    override fun historicalDecision(): String? = preferences.getString(KEY_HISTORY, null)

    override fun writeConsent(decision: String, version: Int, decidedAtEpochMillis: Long) {
        // All three fields go in one synchronous commit, so a decision is not stored alongside
        // another decision's version or time.
        preferences.edit()
            .putString(KEY_CONSENT_DECISION, decision)
            .putInt(KEY_CONSENT_VERSION, version)
            .putLong(KEY_CONSENT_DECIDED_AT, decidedAtEpochMillis)
            .commit()
    }

    override fun writeHistoricalDecision(value: String) {
        // apply persists asynchronously here, unlike the blocking commit in writeConsent.
        preferences.edit().putString(KEY_HISTORY, value).apply()
    }

    companion object {
        const val FILE_NAME = "research-sharing-v1"
        const val KEY_CONSENT_DECISION = "upload_consent_decision"
        const val KEY_CONSENT_VERSION = "upload_consent_version"
        const val KEY_CONSENT_DECIDED_AT = "upload_consent_decided_at_epoch_millis"
        const val KEY_HISTORY = "historical_upload_decision"
    }
}
