package de.pridavio.coverage

/**
 * The reduced display route of one ride. Paths are split where the recording has a gap or an
 * implausible jump, so nothing is drawn across it; [recordedDistanceMeters] sums only inside paths.
 */
data class CoverageRouteGeometry(
    val paths: List<List<CoverageDisplayPoint>>,
    val recordedDistanceMeters: Double,
    val rawPointCount: Int,
    val displayPointCount: Int,
)
