/*
 * Holds one static-check run's outcome: timing, device and build context, thermal status at start
 * and end, an overall classification with warning codes, and per-sensor results.
 */
package de.pridavio.staticcheck

data class StaticCheckAnalysis(
    val id: String,
    val startedAtEpochMillis: Long,
    val completedAtEpochMillis: Long,
    val requestedDurationSeconds: Double,
    val measuredDurationSeconds: Double,
    val deviceModel: String,
    val appVersion: String,
    val captureSchemaVersion: Int,
    val startThermalStatus: String,
    val endThermalStatus: String,
    val staticWindowRatio: Double,
    val classification: StaticCheckClassification,
    val warningCodes: List<String>,
    val results: List<StaticSensorResult>
)
