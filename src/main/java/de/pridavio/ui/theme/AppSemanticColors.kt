package de.pridavio.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Semantic status colours for positive, warning and research states,
 * kept beside the Material 3 colour roles.
 */
data class AppSemanticColors(
    val positive: Color,
    val onPositive: Color,
    val positiveContainer: Color,
    val onPositiveContainer: Color,
    val warning: Color,
    val onWarning: Color,
    val warningContainer: Color,
    val onWarningContainer: Color,
    val research: Color,
    val researchContainer: Color,
    val onResearchContainer: Color
)
