/*
 * Carries one ride's normalized preview points, its optional recorded path distance and its count
 * of valid points.
 */
package de.pridavio.route

data class RideRoutePreview(
    val points: List<NormalizedRoutePoint>,
    val recordedGpsPathDistanceMeters: Double?,
    val sourcePointCount: Int
)
