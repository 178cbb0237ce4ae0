package de.pridavio.ui.presentation

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.pridavio.R
import de.pridavio.history.RideSummary

/**
 * Formats a duration as localized hours/minutes/seconds, routed through string resources.
 */
@Composable
internal fun localizedDuration(durationNanos: Long): String {
    // Negative durations clamp to zero and nanos truncate to whole seconds, e.g. 3,725.9 s gives 1
    // h 2 min 5 s.
    val totalSeconds = durationNanos.coerceAtLeast(0L) / 1_000_000_000L
    val hours = totalSeconds / 3600L
    val minutes = totalSeconds % 3600L / 60L
    val seconds = totalSeconds % 60L
    // Leading zero units are dropped: 125 s uses the minutes form and 45 s shows seconds only.
    return when {
        hours > 0L -> stringResource(R.string.duration_hms, hours, minutes, seconds)
        minutes > 0L -> stringResource(R.string.duration_ms, minutes, seconds)
        else -> stringResource(R.string.duration_s, seconds)
    }
}

/**
 * Localized rendering of a "contribution duration" (see [contributionDuration] in RideDisplayLogic.kt):
 * below 60 s it renders only localized seconds, below one hour only localized minutes, and only then
 * the split hours-and-minutes form.
 */
@Composable
internal fun localizedContributionDuration(durationNanos: Long): String {
    // Unlike localizedDuration, seconds disappear once a minute is reached, e.g. 150 s shows 2
    // minutes.
    val duration = contributionDuration(durationNanos)
    return when (duration.unit) {
        ContributionDurationUnit.SECONDS -> stringResource(R.string.duration_s, duration.primary)
        ContributionDurationUnit.MINUTES -> stringResource(R.string.duration_minutes, duration.primary)
        ContributionDurationUnit.HOURS_MINUTES ->
            stringResource(R.string.duration_hours_minutes, duration.primary, duration.minutes)
    }
}

/**
 * Ride-history duration display: interrupted and recording rides show their status instead of a
 * duration, and a ride without a duration says so.
 */
@Composable
internal fun RideSummary.localizedDurationDisplay(): String = when {
    // The status checks come first, so these rides never show a duration even when one is known.
    status == "INTERRUPTED" -> stringResource(R.string.duration_interrupted)
    status == "RECORDING" -> stringResource(R.string.duration_recording)
    else -> honestDurationNanos?.let { localizedDuration(it) } ?: stringResource(R.string.duration_unavailable)
}
