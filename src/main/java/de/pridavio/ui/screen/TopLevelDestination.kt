/*
 * Lists the four top-level navigation destinations, each with the string resource for its label.
 */
package de.pridavio.ui.screen

import androidx.annotation.StringRes
import de.pridavio.R

internal enum class TopLevelDestination(@StringRes val labelRes: Int) {
    HOME(R.string.nav_home),
    RIDES(R.string.nav_rides),
    RESEARCH(R.string.nav_research),
    PROFILE(R.string.nav_profile),
}
