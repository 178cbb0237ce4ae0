package de.pridavio.coverage

import de.pridavio.data.local.RoadSurfaceDatabase
import de.pridavio.data.local.entity.ResearchUploadEntity
import de.pridavio.history.RideSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads location samples per ride from the database and builds a reduced
 * display view of each route; stored data is only read, never changed.
 *
 * Bounded twice over:
 * - [MAX_DISPLAY_POINTS_PER_RIDE] keeps any single very long ride from
 *   dominating the map.
 * - [MAX_TOTAL_DISPLAY_POINTS] is split evenly across the rides so the
 *   combined route stays bounded regardless of how many stored rides there
 *   are.
 *
 * Nothing is cached here; every call reads the database again.
 */
class ResearchCoverageSource(private val database: RoadSurfaceDatabase) {

    suspend fun load(
        rides: List<RideSummary>,
        uploads: List<ResearchUploadEntity>
    ): ResearchCoverageData = withContext(Dispatchers.IO) {
        val started = System.nanoTime()
        // Only stored rides with at least two samples are read. The others still reach the totals
        // through build.
        val candidates = rides.filter(ResearchCoverageAggregator::isMapCandidate)
        // Every ride gets an even share of the global budget, clamped
        // between 2 points and the per-ride cap.
        val share = if (candidates.isEmpty()) {
            2
        } else {
            (MAX_TOTAL_DISPLAY_POINTS / candidates.size).coerceIn(2, MAX_DISPLAY_POINTS_PER_RIDE)
        }
        val mapRides = mutableListOf<CoverageRide>()
        candidates.forEach { ride ->
            // Stream rows one at a time; the cursor is closed after each
            // ride so streams never overlap.
            val accumulator = CoverageRouteBuilder.Accumulator(
                rawPointCount = ride.locationSampleCount.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                pointBudget = share
            )
            database.locationSampleDao().coverageCursor(ride.rideId).use { cursor ->
                while (cursor.moveToNext()) {
                    // Column indices 0 to 4 must match the order coverageCursor selects: latitude,
                    // longitude, nullable speed, elapsed time, mocked flag.
                    accumulator.add(
                        CoverageLocationPoint(
                            latitude = cursor.getDouble(0),
                            longitude = cursor.getDouble(1),
                            speedMetersPerSecond = if (cursor.isNull(2)) null else cursor.getFloat(2),
                            elapsedRealtimeNanos = cursor.getLong(3),
                            isMocked = cursor.getInt(4) != 0
                        )
                    )
                }
            }
            val geometry = accumulator.finish()
            // A ride whose builder yields no path is left off the map and shows up in
            // ridesWithoutMapData.
            if (geometry.paths.isEmpty()) return@forEach
            mapRides += CoverageRide(
                summary = ride,
                processingStatus = ResearchProcessingStatusMapper.forRide(ride.rideId, uploads),
                geometry = geometry
            )
        }
        // build gets every ride, not just candidates. The measured duration is taken after build,
        // so it includes aggregation.
        ResearchCoverageAggregator.build(
            rides = rides,
            mapRides = mapRides,
            uploads = uploads
        ).copy(loadDurationMillis = (System.nanoTime() - started) / 1_000_000)
    }

    companion object {
        const val MAX_DISPLAY_POINTS_PER_RIDE = 256
        const val MAX_TOTAL_DISPLAY_POINTS = 4096
    }
}
