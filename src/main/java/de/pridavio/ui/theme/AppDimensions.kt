package de.pridavio.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Shared spacing and sizing tokens used across the application UI. */
object AppDimensions {
    /** Horizontal page padding for screens. */
    val screenHorizontalPadding: Dp = 16.dp

    /** Vertical page padding for screens. */
    val screenVerticalPadding: Dp = 16.dp

    /** Standard spacing between major sections. */
    val sectionSpacing: Dp = 12.dp

    /** Standard spacing between related rows and elements inside a section. */
    val itemSpacing: Dp = 12.dp

    /** Compact spacing for dense control rows. */
    val compactSpacing: Dp = 8.dp

    /** Interior padding for cards. */
    val cardPadding: Dp = 16.dp

    /** Height of prominent action buttons. */
    val primaryActionHeight: Dp = 56.dp

    /** Height of route preview surfaces. */
    val routePreviewHeight: Dp = 96.dp
}
