/*
 * This is the outcome of matching one route segment against overlay windows.
 */
package de.pridavio.overlay

enum class OverlayMappingStatus {
    MATCHED,
    NO_OVERLAY_WINDOW,
    AMBIGUOUS_OVERLAY,
    ROUTE_UNMAPPED,
    SOURCE_MISMATCH,
}
