/*
 * Holds sample totals per kind, compared as a whole by equality.
 */
package de.pridavio.export

data class ExportCounts(
    val sensorSamples: Long,
    val locationSamples: Long,
)
