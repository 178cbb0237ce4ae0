/*
 * Selects which localized duration form a contribution duration uses.
 */
package de.pridavio.ui.presentation

internal enum class ContributionDurationUnit { SECONDS, MINUTES, HOURS_MINUTES }
