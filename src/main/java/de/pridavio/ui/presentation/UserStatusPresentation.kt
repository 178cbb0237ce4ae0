package de.pridavio.ui.presentation

import androidx.annotation.StringRes

/**
 * Holds string resource ids rather than text, so the text follows the current locale when
 * displayed.
 */
data class UserStatusPresentation(
    @param:StringRes val labelRes: Int,
    @param:StringRes val explanationRes: Int,
    val tone: PresentationTone,
)
