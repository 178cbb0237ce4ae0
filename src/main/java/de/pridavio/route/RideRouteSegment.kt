/*
 * Holds one ride's route over a window, with optional start and end location rows, their ages, and
 * a mapping quality with reasons.
 */
package de.pridavio.route

import de.pridavio.data.local.dao.RouteLocationRow

data class RideRouteSegment(
    val rideId: String,
    val window: RideRouteWindow,
    val start: RouteLocationRow?,
    val end: RouteLocationRow?,
    val startLocationAgeNanos: Long?,
    val endLocationAgeNanos: Long?,
    val quality: MappingQuality,
    val reasons: Set<MappingReason>
)
