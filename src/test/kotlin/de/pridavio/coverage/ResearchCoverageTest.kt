package de.pridavio.coverage

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import de.pridavio.data.local.RoadSurfaceDatabase
import de.pridavio.data.local.entity.LocationSampleEntity
import de.pridavio.data.local.entity.ResearchUploadEntity
import de.pridavio.data.local.entity.RideEntity
import de.pridavio.history.RideHistorySource
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResearchCoverageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val database = Room.inMemoryDatabaseBuilder(context, RoadSurfaceDatabase::class.java).build()

    @After fun close() = database.close()

    @Test fun coverageCountsStoredRidesAndDrawsOnePathPerRideWithFixes() = runBlocking {
        // A: 10 fixes 0.0001° apart northwards; B: 10 fixes 0.01° apart eastwards, 20 s apart.
        ride("A", startedAt = 2_000, fixes = List(10) { 52.5 + it * 0.0001 to 13.40 }, stepNanos = 1_000_000_000L)
        ride("B", startedAt = 1_000, fixes = List(10) { 52.5 to 13.30 + it * 0.01 }, stepNanos = 20_000_000_000L)
        ride("C", startedAt = 500, fixes = emptyList(), stepNanos = 0)
        ride("D", startedAt = 3_000, fixes = List(3) { 52.0 to 13.0 + it * 0.001 }, stepNanos = 1_000_000_000L, status = "RECORDING")
        upload("A", "VALIDATED")
        upload("B", "QUEUED")

        val rides = RideHistorySource(database).rideSummaries.first()
        val coverage = ResearchCoverageSource(database).load(rides, database.researchUploadDao().observeAll().first())

        val summary = coverage.contribution
        assertEquals(3, summary.activeRideCount)
        assertEquals(3 * 60_000_000_000L, summary.totalDurationNanos)
        assertEquals(100.1 + 6_092.2, summary.totalDistanceMeters, 1.0)
        assertEquals(1, summary.contributionsUploaded)
        assertEquals(1, summary.contributionsProcessing)
        assertEquals(listOf("A", "B"), coverage.mapRides.map { it.summary.rideId })
        assertEquals(listOf(1, 1), coverage.mapRides.map { it.geometry.paths.size })
        assertEquals(1, coverage.ridesWithoutMapData)
        assertEquals(ResearchProcessingStatus.FINISHED, coverage.processingStatus("A"))
        assertEquals(20, coverage.rawLocationPointCount)
    }

    @Test fun routeBuilderSplitsAtGapsAndJumpsDropsMockedFixesAndKeepsTheBudget() {
        val builder = CoverageRouteBuilder.Accumulator(rawPointCount = 400, pointBudget = 40)
        var nanos = 0L
        fun add(lat: Double, lon: Double, stepNanos: Long = 1_000_000_000L, mocked: Boolean = false) {
            nanos += stepNanos
            builder.add(CoverageLocationPoint(lat, lon, null, nanos, mocked))
        }
        repeat(200) { add(52.0 + it * 0.0001, 13.0) }
        add(10.0, 10.0, mocked = true)
        repeat(100) { add(52.1 + it * 0.0001, 13.0, stepNanos = if (it == 0) 60_000_000_000L else 1_000_000_000L) }
        repeat(100) { add(53.0 + it * 0.0001, 13.0) } // the first fix is 100 km from the last: a jump
        val geometry = builder.finish()

        assertEquals(3, geometry.paths.size)
        assertEquals(true, geometry.displayPointCount <= 40)
        assertEquals(52.0199, geometry.paths[0].last().latitude, 1e-9)
        assertEquals((199 + 99 + 99) * 11.12, geometry.recordedDistanceMeters, 5.0)
    }

    private suspend fun ride(id: String, startedAt: Long, fixes: List<Pair<Double, Double>>, stepNanos: Long, status: String = "COMPLETED") {
        val startNanos = startedAt * 1_000_000L
        database.rideDao().insert(
            RideEntity(id, startedAt, startNanos, startedAt + 60_000, startNanos + 60_000_000_000L, status, null, "0.2.0", 6),
        )
        database.locationSampleDao().insertAll(
            fixes.mapIndexed { index, (lat, lon) ->
                LocationSampleEntity(
                    rideId = id, latitude = lat, longitude = lon, speedMetersPerSecond = null,
                    speedAccuracyMetersPerSecond = null, horizontalAccuracyMeters = 4f, epochTimeMillis = startedAt + index,
                    elapsedRealtimeNanos = startNanos + index * stepNanos, elapsedRealtimeUncertaintyNanos = null,
                    provider = "gps", isMock = false,
                )
            },
        )
    }

    private suspend fun upload(rideId: String, state: String) {
        database.researchUploadDao().insertIfAbsent(
            ResearchUploadEntity(
                "upload-$rideId", "RIDE_EXPORT", rideId, "sha-$rideId", "/tmp/$rideId.zip", 10, null, state,
                0, 0, null, null, null, null, null,
            ),
        )
    }
}
