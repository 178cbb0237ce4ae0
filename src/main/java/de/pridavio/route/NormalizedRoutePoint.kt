package de.pridavio.route

/**
 * A preview point fitted into the unit square: x grows eastward, y grows southward (screen
 * direction), both in 0..1 with the route's aspect ratio kept and centred.
 */
data class NormalizedRoutePoint(
    val x: Float,
    val y: Float
)
