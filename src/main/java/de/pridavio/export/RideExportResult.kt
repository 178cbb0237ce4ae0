/*
 * Holds an export's output file, its expected and exported counts, and each CSV's byte size.
 */
package de.pridavio.export

import java.io.File

data class RideExportResult(
    val file: File,
    val expectedCounts: ExportCounts,
    val exportedCounts: ExportCounts,
    val sensorCsvBytes: Long,
    val locationCsvBytes: Long
)
