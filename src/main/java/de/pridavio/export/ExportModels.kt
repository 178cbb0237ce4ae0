/*
 * Rejects an export whose sensor or location sample count differs from expectation, via data-class
 * equality.
 */
package de.pridavio.export

@Throws(RideExportException::class)
fun validateExportCounts(expected: ExportCounts, actual: ExportCounts) {
    if (expected != actual) {
        throw RideExportException(
            "Exported sample counts differ: expected $expected, exported $actual."
        )
    }
}
