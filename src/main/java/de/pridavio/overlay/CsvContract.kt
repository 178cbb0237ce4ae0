/*
 * Splits CSV text into rows of string cells in one pass, tracking whether the cursor is inside
 * quotes to decide whether commas and line breaks end a cell.
 */
package de.pridavio.overlay

internal object CsvContract {
    @Throws(OverlayValidationException::class)
    fun parse(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var index = 0
        while (index < text.length) {
            val character = text[index]
            when {
                // Inside quotes, a doubled quote becomes one literal quote, and the index skips
                // the second one, so "a""b" yields a"b.
                quoted && character == '"' && index + 1 < text.length && text[index + 1] == '"' -> {
                    cell.append('"')
                    index += 1
                }
                // A lone quote toggles quoting anywhere in a cell, not only at its start, and is
                // itself dropped.
                character == '"' -> quoted = !quoted
                !quoted && character == ',' -> {
                    row.add(cell.toString())
                    cell.clear()
                }
                !quoted && (character == '\n' || character == '\r') -> {
                    // CRLF is consumed as one break, and a lone CR also ends the row.
                    if (character == '\r' && index + 1 < text.length && text[index + 1] == '\n') index += 1
                    row.add(cell.toString())
                    cell.clear()
                    // Rows made only of empty cells are skipped.
                    if (row.any { it.isNotEmpty() }) rows.add(row)
                    row = mutableListOf()
                }
                else -> cell.append(character)
            }
            index += 1
        }
        if (quoted) {
            throw OverlayValidationException(
                OverlayImportStatus.INVALID_ARTIFACT,
                "Unclosed CSV quote",
            )
        }
        // Keeps a last row that has no trailing line break; this row is kept even when all its
        // cells are empty.
        if (cell.isNotEmpty() || row.isNotEmpty()) {
            row.add(cell.toString())
            rows.add(row)
        }
        return rows
    }
}
