/*
 * This exception carries the import status to report, such as INVALID_ARTIFACT for an unclosed CSV
 * quote.
 */
package de.pridavio.overlay

class OverlayValidationException(
    val result: OverlayImportStatus,
    message: String,
) : Exception(message)
