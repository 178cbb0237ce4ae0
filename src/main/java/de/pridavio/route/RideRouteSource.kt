/*
 * Loads a ride's stored route locations and passes them to RideRouteMapper. The ride's start and
 * end elapsed-realtime timestamps go with them to build the route data.
 */
package de.pridavio.route

import de.pridavio.data.local.RoadSurfaceDatabase
import de.pridavio.history.RideSummary

class RideRouteSource(
    private val database: RoadSurfaceDatabase
) {
    suspend fun load(ride: RideSummary): RideRouteData {
        val locationRows = database.locationSampleDao().findRouteLocations(ride.rideId)
        return RideRouteMapper.map(
            rideId = ride.rideId,
            rideStartedNanos = ride.startedElapsedRealtimeNanos,
            rideEndedNanos = ride.endedElapsedRealtimeNanos,
            locationRows = locationRows
        )
    }
}
