package de.pridavio.coverage

data class ResearchCoverageData(
    val contribution: ResearchContributionSummary,
    val mapRides: List<CoverageRide>,
    /**
     * Number of stored rides that have no route drawn on the map.
     */
    val ridesWithoutMapData: Int,
    /**
     * Full wall-clock cost of [ResearchCoverageSource.load] (DB cursor
     * reads, per-ride [CoverageRouteBuilder] streaming, uploader-status
     * mapping, and contribution aggregation together). Filled by the
     * source itself.
     */
    val loadDurationMillis: Long = 0,
) {
    /**
     * Recomputed on every read. They are 0 when mapRides is empty.
     */
    val rawLocationPointCount: Int get() = mapRides.sumOf { it.geometry.rawPointCount }
    val displayPointCount: Int get() = mapRides.sumOf { it.geometry.displayPointCount }

    /**
     * Only rides on the map are searched. A ride with nothing drawn reports ON_DEVICE whatever its
     * upload rows say.
     */
    fun processingStatus(rideId: String): ResearchProcessingStatus =
        mapRides.firstOrNull { it.summary.rideId == rideId }?.processingStatus
            ?: ResearchProcessingStatus.ON_DEVICE
}
