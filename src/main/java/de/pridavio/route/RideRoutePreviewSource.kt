/*
 * Builds a compact route preview for one ride on the IO dispatcher. A count query first sets a
 * sampling stride, then a cursor pass skips invalid coordinates, sums the distance between
 * consecutive valid points and keeps every stride-th one. The kept points go to RoutePreviewMapper
 * to be downsampled to 96 and normalized.
 */
package de.pridavio.route

import de.pridavio.data.local.RoadSurfaceDatabase
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RideRoutePreviewSource(
    private val database: RoadSurfaceDatabase
) {
    suspend fun load(rideId: String): RideRoutePreview = withContext(Dispatchers.IO) {
        val dao = database.locationSampleDao()
        val rowCount = dao.countForRide(rideId).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        // Keep every stride-th valid point so the preview stays near 96 points.
        val stride = if (rowCount <= 96) {
            1
        } else {
            // Example: 200 rows gives ceil(199 / 95) = 3, so the pass keeps indices 0, 3, … 198,
            // and the block below appends index 199.
            ceil((rowCount - 1) / 95.0).toInt()
        }
        val visiblePoints = ArrayList<GeographicRoutePoint>(97)
        var previousPoint: GeographicRoutePoint? = null
        var totalDistanceMeters = 0.0
        var sourcePointCount = 0

        dao.routePreviewCursor(rideId).use { cursor ->
            while (cursor.moveToNext()) {
                val point = GeographicRoutePoint(
                    latitudeDegrees = cursor.getDouble(0),
                    longitudeDegrees = cursor.getDouble(1)
                )
                if (!RoutePreviewMapper.isValid(point)) continue
                previousPoint?.let { previous ->
                    totalDistanceMeters += RoutePreviewMapper.distanceMeters(previous, point)
                }
                // The index counts only valid points, so skipped rows do not shift the sampling
                // grid.
                if (sourcePointCount == 0 || sourcePointCount % stride == 0) {
                    visiblePoints += point
                }
                previousPoint = point
                sourcePointCount += 1
            }
        }

        // Appends the final valid point if the stride missed it, so the preview ends at the last
        // recorded location.
        previousPoint?.let { point ->
            if (visiblePoints.lastOrNull() != point) {
                visiblePoints += point
            }
        }

        val downsampledPoints = RoutePreviewMapper.deterministicDownsample(visiblePoints, 96)
        RideRoutePreview(
            points = RoutePreviewMapper.normalize(downsampledPoints),
            recordedGpsPathDistanceMeters = totalDistanceMeters.takeIf { sourcePointCount >= 2 },
            sourcePointCount = sourcePointCount
        )
    }
}
