/*
 * Lifecycle states that a static sensor check reports through its progress.
 */
package de.pridavio.staticcheck

enum class StaticCheckState {
    IDLE,
    PREPARING,
    MEASURING,
    ANALYZING,
    COMPLETED,
    FAILED,
    CANCELLED,
}
