/*
 * Reports exported versus expected samples, separately for sensor and location data.
 */
package de.pridavio.export

data class ExportProgress(
    val exportedSensorSamples: Long,
    val expectedSensorSamples: Long,
    val exportedLocationSamples: Long,
    val expectedLocationSamples: Long,
)
