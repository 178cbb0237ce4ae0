package de.pridavio.route

/**
 * A recorded fix in degrees; a data class because the preview compares points by value.
 */
data class GeographicRoutePoint(
    val latitudeDegrees: Double,
    val longitudeDegrees: Double
)
