/*
 * Pairs a route segment with its mapping status and window; the activity class comes from that
 * window, so it is null without one.
 */
package de.pridavio.overlay

import de.pridavio.route.RideRouteSegment

data class OverlayMappedRouteSegment(
    val routeSegment: RideRouteSegment,
    val status: OverlayMappingStatus,
    val window: ResearchOverlayWindow?,
) {
    val activityClass: String? get() = window?.activityClass
}
