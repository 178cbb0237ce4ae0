/*
 * Pairs a quality level with the reason codes that led to it.
 */
package de.pridavio.diagnostics

data class MeasurementQuality(
    val level: MeasurementQualityLevel,
    val reasonCodes: List<String>,
)
