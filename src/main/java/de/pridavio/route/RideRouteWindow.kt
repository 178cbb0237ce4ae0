package de.pridavio.route

/**
 * One time window of the ride, in seconds since the ride's startedElapsedRealtimeNanos.
 */
data class RideRouteWindow(
    val index: Int,
    val startSecondsFromRide: Double,
    val endSecondsFromRide: Double
)
