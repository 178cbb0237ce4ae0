package de.pridavio.ui.presentation

import androidx.annotation.StringRes

/** Compact readiness status shown in the cockpit. */
internal data class CockpitReadinessPill(
    @StringRes val labelRes: Int,
    val ready: Boolean,
)
