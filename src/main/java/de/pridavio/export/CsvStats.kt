/*
 * Tallies rows and bytes written, combining partial totals by field-wise addition.
 */
package de.pridavio.export

internal data class CsvStats(
    val rows: Long = 0L,
    val bytes: Long = 0L,
) {
    operator fun plus(other: CsvStats): CsvStats =
        CsvStats(rows = rows + other.rows, bytes = bytes + other.bytes)
}
