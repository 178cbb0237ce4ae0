/*
 * Turns raw contribution distance and duration into short display strings, with decimals following
 * the device's default locale.
 */
package de.pridavio.coverage

import java.util.Locale

fun formatContributionDistance(distanceMeters: Double): String =
    if (distanceMeters >= 1000.0) {
        // For example, 1534 m becomes 1.5 km.
        String.format(Locale.getDefault(), "%.1f km", distanceMeters / 1000.0)
    } else {
        String.format(Locale.getDefault(), "%.0f m", distanceMeters)
    }

fun formatContributionDuration(durationNanos: Long): String {
    // Integer division drops leftover seconds, so 90 minutes prints as 1 h 30 min and 59 seconds
    // prints as 0 min.
    val totalMinutes = durationNanos / 60_000_000_000L
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return buildString {
        if (hours > 0) append(hours).append(" h ")
        append(minutes).append(" min")
    }
}
