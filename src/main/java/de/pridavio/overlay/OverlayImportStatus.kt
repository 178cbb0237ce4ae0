/*
 * These are the outcome codes for an overlay import; only MATCHED can make a preview importable.
 */
package de.pridavio.overlay

enum class OverlayImportStatus {
    MATCHED,
    RIDE_NOT_FOUND,
    SOURCE_MISMATCH,
    UNSUPPORTED_FORMAT,
    INVALID_ARTIFACT,
    DUPLICATE,
    OVERLAY_ID_CONFLICT,
    CONFLICT,
}
