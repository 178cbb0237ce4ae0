/*
 * Builds one fixed dark Material 3 colour scheme and one set of semantic status colours, both from
 * CockpitColors, and the composable below installs them around its content. Screens read the
 * Material roles through MaterialTheme.colorScheme and the status colours through
 * LocalAppSemanticColors. That local's default is the same cockpit set, so code composed outside
 * the wrapper also sees these colours. Nothing reads the system dark or light setting or dynamic
 * colour, so the colours are always the same.
 */
package de.pridavio.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/** Material 3 roles of the dark cockpit UI, taken from [CockpitColors]. */
private val CockpitColorScheme = darkColorScheme(
    primary = CockpitColors.ok,
    onPrimary = CockpitColors.background,
    primaryContainer = CockpitColors.primaryContainer,
    onPrimaryContainer = CockpitColors.text,
    secondary = CockpitColors.choiceText,
    onSecondary = CockpitColors.background,
    background = CockpitColors.background,
    onBackground = CockpitColors.text,
    surface = CockpitColors.surface,
    onSurface = CockpitColors.text,
    surfaceVariant = CockpitColors.tile,
    onSurfaceVariant = CockpitColors.secondaryText,
    surfaceContainer = CockpitColors.surface,
    outline = CockpitColors.controlOutline,
    outlineVariant = CockpitColors.outline,
    error = CockpitColors.error,
    onError = CockpitColors.background,
    errorContainer = CockpitColors.errorContainer,
    onErrorContainer = CockpitColors.error,
)

/**
 * Each container pairs with its base colour as text, for example warningContainer under warning.
 * The research roles reuse the same values as primary and primaryContainer in the scheme above.
 */
private val CockpitSemanticColors = AppSemanticColors(
    positive = CockpitColors.ok,
    onPositive = CockpitColors.background,
    positiveContainer = CockpitColors.okContainer,
    onPositiveContainer = CockpitColors.ok,
    warning = CockpitColors.warning,
    onWarning = CockpitColors.background,
    warningContainer = CockpitColors.warningContainer,
    onWarningContainer = CockpitColors.warning,
    research = CockpitColors.ok,
    researchContainer = CockpitColors.primaryContainer,
    onResearchContainer = CockpitColors.text,
)

/** The semantic status colours of the current theme. */
val LocalAppSemanticColors = staticCompositionLocalOf { CockpitSemanticColors }

/**
 * The semantic colours and the default content colour are provided outside MaterialTheme, so they
 * hold everywhere inside the content.
 */
@Composable
fun PridaVioTheme(content: @Composable () -> Unit) {
    // Text drawn straight on the background, outside any Surface, gets the cockpit text colour.
    CompositionLocalProvider(
        LocalAppSemanticColors provides CockpitSemanticColors,
        LocalContentColor provides CockpitColors.text,
    ) {
        MaterialTheme(colorScheme = CockpitColorScheme, content = content)
    }
}
