package de.pridavio.coverage

import de.pridavio.history.RideSummary

/**
 * One stored ride with a drawable route: every path of [geometry] holds at least two points.
 */
data class CoverageRide(
    val summary: RideSummary,
    val processingStatus: ResearchProcessingStatus,
    val geometry: CoverageRouteGeometry,
)
