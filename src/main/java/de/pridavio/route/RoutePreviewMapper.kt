package de.pridavio.route

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

internal object RoutePreviewMapper {
    private const val EARTH_RADIUS_METERS = 6_371_000.0

    fun isValid(point: GeographicRoutePoint): Boolean =
        point.latitudeDegrees.isFinite() && point.longitudeDegrees.isFinite() &&
            point.latitudeDegrees in -90.0..90.0 && point.longitudeDegrees in -180.0..180.0

    /**
     * Great-circle (haversine) distance; no snapping or smoothing.
     */
    fun distanceMeters(from: GeographicRoutePoint, to: GeographicRoutePoint): Double {
        val fromLatitude = Math.toRadians(from.latitudeDegrees)
        val toLatitude = Math.toRadians(to.latitudeDegrees)
        val deltaLatitude = toLatitude - fromLatitude
        val deltaLongitude = Math.toRadians(to.longitudeDegrees - from.longitudeDegrees)
        val a = sin(deltaLatitude / 2) * sin(deltaLatitude / 2) +
            cos(fromLatitude) * cos(toLatitude) * sin(deltaLongitude / 2) * sin(deltaLongitude / 2)
        return 2 * EARTH_RADIUS_METERS * asin(min(1.0, sqrt(a)))
    }

    /**
     * Picks evenly spaced indices, always the first and the last, so the same input gives the same
     * output.
     */
    fun deterministicDownsample(points: List<GeographicRoutePoint>, maxPoints: Int): List<GeographicRoutePoint> {
        if (points.size <= maxPoints) return points
        if (maxPoints <= 1) return points.take(maxPoints)
        val lastIndex = points.size - 1
        return (0 until maxPoints).map { index -> points[(index.toDouble() * lastIndex / (maxPoints - 1)).roundToInt()] }
    }

    /**
     * Longitude is scaled by cos(mean latitude) so the shape is not stretched; a single point or a
     * zero-size box lands in the centre.
     */
    fun normalize(points: List<GeographicRoutePoint>): List<NormalizedRoutePoint> {
        if (points.isEmpty()) return emptyList()
        val minLatitude = points.minOf { it.latitudeDegrees }
        val maxLatitude = points.maxOf { it.latitudeDegrees }
        val minLongitude = points.minOf { it.longitudeDegrees }
        val maxLongitude = points.maxOf { it.longitudeDegrees }
        val longitudeScale = cos(Math.toRadians((minLatitude + maxLatitude) / 2.0))
        val width = (maxLongitude - minLongitude) * longitudeScale
        val height = maxLatitude - minLatitude
        val span = max(width, height)
        if (span <= 0.0) return points.map { NormalizedRoutePoint(0.5f, 0.5f) }
        val offsetX = (1.0 - width / span) / 2.0
        val offsetY = (1.0 - height / span) / 2.0
        return points.map { point ->
            NormalizedRoutePoint(
                x = (offsetX + (point.longitudeDegrees - minLongitude) * longitudeScale / span).toFloat(),
                y = (offsetY + (maxLatitude - point.latitudeDegrees) / span).toFloat()
            )
        }
    }
}
