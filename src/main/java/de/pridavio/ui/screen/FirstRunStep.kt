package de.pridavio.ui.screen

/**
 * Entry ordinals follow declaration order, so reordering entries changes their ordinals.
 */
private enum class FirstRunStep {
    RESEARCH,
    DATA,
    VEHICLE,
    MOUNTING,
    SAFETY
}
