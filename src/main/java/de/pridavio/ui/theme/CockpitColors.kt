package de.pridavio.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Fixed colour set for the dark cockpit UI.
 */
object CockpitColors {
    /**
     * Values are packed as 0xAARRGGBB; the leading FF makes every colour fully opaque.
     */
    val background = Color(0xFF0F1419)
    val surface = Color(0xFF161D24)
    val tile = Color(0xFF1C252E)
    val outline = Color(0xFF2A3540)
    /** Outline for interactive controls. */
    val controlOutline = Color(0xFF3A4754)
    /** Text colour for selectable choices. */
    val choiceText = Color(0xFFC5CFD8)
    val text = Color(0xFFE8EEF3)
    val secondaryText = Color(0xFF8A97A3)
    val primaryContainer = Color(0xFF10353B)
    /**
     * Each status colour is followed by a darker container variant.
     */
    val ok = Color(0xFF5FD3A0)
    val okContainer = Color(0xFF16332A)
    val warning = Color(0xFFF2C14E)
    val warningContainer = Color(0xFF3A3014)
    val error = Color(0xFFFF6B6B)
    val errorContainer = Color(0xFF3A1A1A)
}
