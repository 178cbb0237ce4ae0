package de.pridavio.ui.presentation

/** Ride duration split into the unit and values used for localized formatting. */
internal data class ContributionDuration(
    val unit: ContributionDurationUnit,
    val primary: Long,
    val minutes: Long = 0L,
)
