/*
 * Raw storage for the consent decision name, its version and timestamp, and the historical upload
 * decision name.
 */
package de.pridavio.upload

internal interface ResearchSharingPreferences {
    fun consentDecision(): String?
    fun consentVersion(): Int?
    fun consentDecidedAtEpochMillis(): Long?
    fun writeConsent(decision: String, version: Int, decidedAtEpochMillis: Long)
    fun historicalDecision(): String?
    fun writeHistoricalDecision(value: String)
}
