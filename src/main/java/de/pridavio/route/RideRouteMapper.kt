package de.pridavio.route

import de.pridavio.data.local.dao.RouteLocationRow
import kotlin.math.abs

/**
 * Cuts the ride into one-second windows and gives each the recorded fix nearest to its start and
 * to its end. No interpolation, map matching or snapping is used.
 */
object RideRouteMapper {
    private const val WINDOW_NANOS = 1_000_000_000L
    private const val NANOS_PER_SECOND = 1_000_000_000.0
    // A fix more than one window away from an edge only limits the window; beyond 5 s, the live
    // location-stale threshold, the window is not mapped at all.
    private const val GOOD_AGE_NANOS = WINDOW_NANOS
    private const val STALE_AGE_NANOS = 5L * WINDOW_NANOS
    // The same accuracy limit as the measurement preflight.
    private const val LIMITED_ACCURACY_METERS = 30f

    fun map(
        rideId: String,
        rideStartedNanos: Long,
        rideEndedNanos: Long?,
        locationRows: List<RouteLocationRow>
    ): RideRouteData {
        // An unfinished ride ends at its last fix.
        val endNanos = rideEndedNanos ?: locationRows.lastOrNull()?.elapsedRealtimeNanos ?: rideStartedNanos
        val spanNanos = (endNanos - rideStartedNanos).coerceAtLeast(0L)
        val windowCount = ((spanNanos + WINDOW_NANOS - 1) / WINDOW_NANOS).toInt()
        val segments = (0 until windowCount).map { index ->
            val windowStartNanos = rideStartedNanos + index * WINDOW_NANOS
            val windowEndNanos = minOf(windowStartNanos + WINDOW_NANOS, endNanos)
            val start = nearest(locationRows, windowStartNanos)
            val end = nearest(locationRows, windowEndNanos)
            val startAge = start?.let { abs(windowStartNanos - it.elapsedRealtimeNanos) }
            val endAge = end?.let { abs(windowEndNanos - it.elapsedRealtimeNanos) }
            val reasons = reasons(start, end, startAge, endAge)
            RideRouteSegment(
                rideId = rideId,
                window = RideRouteWindow(
                    index = index,
                    startSecondsFromRide = (windowStartNanos - rideStartedNanos) / NANOS_PER_SECOND,
                    endSecondsFromRide = (windowEndNanos - rideStartedNanos) / NANOS_PER_SECOND
                ),
                start = start,
                end = end,
                startLocationAgeNanos = startAge,
                endLocationAgeNanos = endAge,
                quality = when {
                    MappingReason.NO_LOCATION in reasons || MappingReason.LOCATION_STALE in reasons -> MappingQuality.UNMAPPED
                    reasons.isNotEmpty() -> MappingQuality.LIMITED
                    else -> MappingQuality.GOOD
                },
                reasons = reasons
            )
        }
        val good = segments.count { it.quality == MappingQuality.GOOD }
        val limited = segments.count { it.quality == MappingQuality.LIMITED }
        val unmapped = segments.size - good - limited
        val points = locationRows.map { GeographicRoutePoint(it.latitude, it.longitude) }.filter(RoutePreviewMapper::isValid)
        return RideRouteData(
            rideId = rideId,
            locations = locationRows,
            segments = segments,
            summary = RideRouteSummary(
                recordedGpsPathDistanceMeters = points.zipWithNext(RoutePreviewMapper::distanceMeters).sum().takeIf { points.size >= 2 },
                windowCount = segments.size,
                mappedWindowCount = good + limited,
                unmappedWindowCount = unmapped,
                firstLocationSecondsFromRide = locationRows.firstOrNull()?.let { (it.elapsedRealtimeNanos - rideStartedNanos) / NANOS_PER_SECOND },
                lastLocationSecondsFromRide = locationRows.lastOrNull()?.let { (it.elapsedRealtimeNanos - rideStartedNanos) / NANOS_PER_SECOND },
                longestLocationGapSeconds = locationRows.zipWithNext { a, b -> (b.elapsedRealtimeNanos - a.elapsedRealtimeNanos) / NANOS_PER_SECOND }.maxOrNull(),
                qualityDistribution = MappingQualityDistribution(good, limited, unmapped)
            )
        )
    }

    private fun reasons(start: RouteLocationRow?, end: RouteLocationRow?, startAge: Long?, endAge: Long?): Set<MappingReason> {
        if (start == null || end == null || startAge == null || endAge == null) return setOf(MappingReason.NO_LOCATION)
        val reasons = mutableSetOf<MappingReason>()
        val age = maxOf(startAge, endAge)
        if (age > STALE_AGE_NANOS) reasons += MappingReason.LOCATION_STALE else if (age > GOOD_AGE_NANOS) reasons += MappingReason.LOCATION_AGE_LIMITED
        val startAccuracy = start.horizontalAccuracyMeters
        val endAccuracy = end.horizontalAccuracyMeters
        if (startAccuracy == null || endAccuracy == null) reasons += MappingReason.ACCURACY_UNKNOWN
        else if (maxOf(startAccuracy, endAccuracy) > LIMITED_ACCURACY_METERS) reasons += MappingReason.ACCURACY_LIMITED
        return reasons
    }

    // Rows are ordered by elapsedRealtimeNanos; on a tie in distance the earlier fix wins.
    private fun nearest(rows: List<RouteLocationRow>, nanos: Long): RouteLocationRow? {
        if (rows.isEmpty()) return null
        val found = rows.binarySearchBy(nanos) { it.elapsedRealtimeNanos }
        if (found >= 0) return rows[found]
        val insertion = -found - 1
        val before = rows.getOrNull(insertion - 1)
        val after = rows.getOrNull(insertion)
        if (before == null) return after
        if (after == null) return before
        return if (nanos - before.elapsedRealtimeNanos <= after.elapsedRealtimeNanos - nanos) before else after
    }
}
