/*
 * Carries the measured facts about one recording; only integrityPassed must be given, and most
 * other fields default to full coverage, no gaps and no errors.
 */
package de.pridavio.diagnostics

data class QualityInputs(
    val integrityPassed: Boolean,
    val requiredSensorMissing: Boolean = false,
    val minimumSensorCoverageRatio: Double = 1.0,
    val maximumSensorGapSeconds: Double = 0.0,
    val locationCoverageRatio: Double = 1.0,
    val medianLocationAccuracyMeters: Double? = null,
    val mountingInstability: MountingInstability = MountingInstability.UNKNOWN,
    val recordingContextComplete: Boolean = true,
    val writerError: Boolean = false,
)
