/*
 * Exposes stored rides as flows: a summary list mapped from DAO rows, and per-ride details rebuilt
 * by buildRideDetails from five per-ride queries.
 */
package de.pridavio.history

import de.pridavio.data.local.RoadSurfaceDatabase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

class RideHistorySource(
  private val database: RoadSurfaceDatabase,
) {
  /**
   * These DAOs are fetched once at construction and reused by the flows below.
   */
  private val rideDao = database.rideDao()
  private val sensorDao = database.sensorSampleDao()
  private val locationDao = database.locationSampleDao()
  /**
   * Each emitted row list is converted element by element, keeping the DAO's order.
   */
  val rideSummaries: Flow<List<RideSummary>> =
    rideDao.observeRideSummaries().map { rows -> rows.map { it.toRideSummary() } }

  /**
   * combine emits nothing until all five flows have emitted once, then rebuilds details from the
   * latest values whenever any flow changes.
   */
  fun observeRideDetails(rideId: String): Flow<RideDetails?> =
    combine(
      rideDao.observeRideSummary(rideId),
      sensorDao.observeCountsBySensorType(rideId),
      locationDao.observeTimeRange(rideId),
      database.rideDiagnosticsDao().observeForRide(rideId),
      database.rideSensorMetadataDao().observeForRide(rideId),
    ) { summary, sensorCounts, timeRange, diagnostics, sensorMetadata ->
      buildRideDetails(
        summary = summary,
        sensorCounts = sensorCounts,
        locationRange = timeRange,
        diagnostics = diagnostics,
        sensorHardware = sensorMetadata,
      )
    }
}
