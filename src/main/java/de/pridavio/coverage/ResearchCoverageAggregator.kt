package de.pridavio.coverage

import de.pridavio.data.local.entity.ResearchUploadEntity
import de.pridavio.history.RideSummary

/**
 * Pure data shaping with no IO and no UI types.
 *
 * Computes the contribution numbers and the map-availability numbers from
 * one consistent set of inputs, and keeps the "an in-progress ride never
 * counts as a contribution" rule in one place.
 */
object ResearchCoverageAggregator {

    /**
     * A ride counts as stored once its status is no longer RECORDING.
     */
    fun isStoredRide(ride: RideSummary): Boolean = ride.status != "RECORDING"

    /**
     * Whether a stored ride has at least two persisted location samples. A ride
     * with zero or a single point can still contribute to the numeric
     * totals but nothing is drawn on the map for it.
     */
    fun isMapCandidate(ride: RideSummary): Boolean =
        isStoredRide(ride) && ride.locationSampleCount >= 2

    /**
     * Rides are counted from the full list, but distance comes only from mapRides. So a stored
     * ride with nothing drawn still adds to the count and duration, but adds no distance.
     */
    fun build(
        rides: List<RideSummary>,
        mapRides: List<CoverageRide>,
        uploads: List<ResearchUploadEntity>
    ): ResearchCoverageData {
        // Dropping RECORDING rides here keeps an in-progress ride out of every total below,
        // including upload counts.
        val storedRides = rides.filter(::isStoredRide)
        val statusByRide = storedRides.associate { ride ->
            ride.rideId to ResearchProcessingStatusMapper.forRide(ride.rideId, uploads)
        }
        // Rides whose honestDurationNanos is null are left out of the duration sum. An empty list
        // sums to 0.
        val contribution = ResearchContributionSummary(
            activeRideCount = storedRides.size,
            totalDurationNanos = storedRides.mapNotNull { it.honestDurationNanos }.sum(),
            // Distance comes from the drawn geometry, so the number and the
            // route on screen agree.
            totalDistanceMeters = mapRides.sumOf { it.geometry.recordedDistanceMeters },
            contributionsUploaded =
                statusByRide.values.count { it == ResearchProcessingStatus.FINISHED },
            contributionsProcessing = statusByRide.values.count {
                // WAITING_FOR_CONNECTION counts as in progress. ON_DEVICE and PROBLEM count as
                // neither uploaded nor processing.
                it in ACTIVE_UPLOAD_STATUSES
            }
        )
        // Stored rides that ended up with nothing drawn on the map.
        val ridesWithoutMapData = storedRides.size - mapRides.size
        return ResearchCoverageData(
            contribution = contribution,
            mapRides = mapRides,
            ridesWithoutMapData = ridesWithoutMapData
        )
    }

    private val ACTIVE_UPLOAD_STATUSES = setOf(
        ResearchProcessingStatus.UPLOADING,
        ResearchProcessingStatus.WAITING_FOR_CONNECTION,
        ResearchProcessingStatus.PROCESSING
    )
}
