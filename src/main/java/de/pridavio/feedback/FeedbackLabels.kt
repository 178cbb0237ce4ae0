/*
 * Holds caption strings for feedback fields; only the two crash-report captions have English
 * defaults, so callers must supply all others.
 */
package de.pridavio.feedback

data class FeedbackLabels(
    val testerMessage: String,
    val technicalContext: String,
    val appVersion: String,
    val deviceModel: String,
    val androidVersion: String,
    val rideId: String,
    val rideStatus: String,
    val processingStatus: String,
    val measurementQuality: String,
    val crashReport: String = "Local crash report (selected by tester)",
    val crashTruncated: String = "[Crash report truncated]",
)
