/*
 * Three-step overall readiness grade for a preflight check, from GOOD down to POOR.
 */
package de.pridavio.diagnostics

enum class PreflightReadiness {
    GOOD,
    FAIR,
    POOR,
}
