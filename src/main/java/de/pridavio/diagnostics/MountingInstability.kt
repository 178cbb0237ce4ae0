/*
 * Four-level grade of how unsteady the mounting is, from LOW to HIGH, plus UNKNOWN.
 */
package de.pridavio.diagnostics

enum class MountingInstability {
    LOW,
    MODERATE,
    HIGH,
    UNKNOWN,
}
