package de.pridavio.route

/**
 * Seconds are measured from the ride start; each is null when the locations do not allow it.
 */
data class RideRouteSummary(
    val recordedGpsPathDistanceMeters: Double?,
    val windowCount: Int,
    val mappedWindowCount: Int,
    val unmappedWindowCount: Int,
    val firstLocationSecondsFromRide: Double?,
    val lastLocationSecondsFromRide: Double?,
    val longestLocationGapSeconds: Double?,
    val qualityDistribution: MappingQualityDistribution
)
