package de.pridavio.ui.presentation

/** One setup requirement shown on the home screen. */
internal data class ReadinessItem(
    val label: String,
    val ready: Boolean,
    val actionLabel: String? = null,
)
