/*
 * Assigns each route segment at most one overlay window by comparing times in seconds from ride
 * start. Unmapped segments pass through as ROUTE_UNMAPPED, and every other segment is tested
 * against all windows. Exactly one window covering more than half the segment gives MATCHED, none
 * gives NO_OVERLAY_WINDOW, and several give AMBIGUOUS_OVERLAY.
 */
package de.pridavio.overlay

import de.pridavio.route.MappingQuality
import de.pridavio.route.RideRouteSegment

object OverlayRouteMapper {
    fun map(
        segments: List<RideRouteSegment>,
        windows: List<ResearchOverlayWindow>,
    ): List<OverlayMappedRouteSegment> {
        return segments.map { segment ->
            if (segment.quality == MappingQuality.UNMAPPED) {
                OverlayMappedRouteSegment(segment, OverlayMappingStatus.ROUTE_UNMAPPED, null)
            } else {
                val segmentDuration = segment.window.endSecondsFromRide - segment.window.startSecondsFromRide
                // A segment of zero or negative length can't serve as a divisor, so it finds no
                // windows and ends as NO_OVERLAY_WINDOW.
                val overlaps = if (segmentDuration <= 0.0) {
                    emptyList()
                } else {
                    // For example, with a segment from 10 to 20 s, a window from 12 to 30 overlaps
                    // 8 s, a ratio of 0.8, and matches, while a window from 15 to 30 gives 0.5 and
                    // does not.
                    windows.filter { window ->
                        val overlapSeconds = overlap(
                            segment.window.startSecondsFromRide,
                            segment.window.endSecondsFromRide,
                            window.windowStartSeconds,
                            window.windowEndSeconds,
                        )
                        // A window matches only when it covers more than half of the segment.
                        overlapSeconds / segmentDuration > 0.500000001
                    }
                }
                when (overlaps.size) {
                    0 -> OverlayMappedRouteSegment(segment, OverlayMappingStatus.NO_OVERLAY_WINDOW, null)
                    1 -> OverlayMappedRouteSegment(segment, OverlayMappingStatus.MATCHED, overlaps.single())
                    else -> OverlayMappedRouteSegment(segment, OverlayMappingStatus.AMBIGUOUS_OVERLAY, null)
                }
            }
        }
    }

    private fun overlap(firstStart: Double, firstEnd: Double, secondStart: Double, secondEnd: Double): Double {
        val start = maxOf(firstStart, secondStart)
        val end = minOf(firstEnd, secondEnd)
        // Disjoint intervals give 0 rather than a negative span.
        return maxOf(0.0, end - start)
    }
}
