/*
 * Enumerates thermal states; ordinal order follows declaration, with UNKNOWN last.
 */
package de.pridavio.diagnostics

enum class ThermalStatus {
    NONE,
    LIGHT,
    MODERATE,
    SEVERE,
    CRITICAL,
    EMERGENCY,
    SHUTDOWN,
    UNKNOWN,
}
