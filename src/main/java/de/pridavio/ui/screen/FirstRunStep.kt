/*
 * Names the five first-run steps; declaration order sets each step's ordinal.
 */
package de.pridavio.ui.screen

internal enum class FirstRunStep {
    RESEARCH,
    DATA,
    VEHICLE,
    MOUNTING,
    SAFETY
}
