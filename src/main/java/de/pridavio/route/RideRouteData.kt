package de.pridavio.route

import de.pridavio.data.local.dao.RouteLocationRow

data class RideRouteData(
    val rideId: String,
    val locations: List<RouteLocationRow>,
    val segments: List<RideRouteSegment>,
    val summary: RideRouteSummary
)
