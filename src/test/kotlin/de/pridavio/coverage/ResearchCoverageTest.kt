/*
 * Tests the research-coverage summary and its map against an in-memory Room database. loadCoverage
 * seeds four rides with location fixes plus two upload rows, reads the ride summaries through
 * RideHistorySource, and hands them with all upload rows to ResearchCoverageSource.load. One test
 * checks contribution totals and which rides get map paths, and one renders ResearchCoverageScreen
 * in a launched activity and taps the map. A third drives CoverageRouteBuilder.Accumulator
 * directly with a time gap, a position jump and a mocked fix. The database is built per test
 * instance and closed after each test.
 */
package de.pridavio.coverage

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.pridavio.data.local.RoadSurfaceDatabase
import de.pridavio.data.local.entity.LocationSampleEntity
import de.pridavio.data.local.entity.ResearchUploadEntity
import de.pridavio.data.local.entity.RideEntity
import de.pridavio.R
import de.pridavio.history.RideHistorySource
import de.pridavio.ui.screen.ResearchCoverageScreen
import de.pridavio.ui.theme.PridaVioTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResearchCoverageTest {
    /**
     * createEmptyComposeRule starts no activity of its own, so the tap test launches one through
     * ActivityScenario and sets the content itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * In-memory, so every test instance starts from empty tables and nothing is written to disk.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, RoadSurfaceDatabase::class.java).build()

    @After fun close() = database.close()

    // A: 10 fixes 0.0001° apart northwards; B: 10 fixes 0.01° apart eastwards, 20 s apart; C without
    // fixes; D still recording.
    private fun loadCoverage(): ResearchCoverageData = runBlocking {
        // Fix n of a ride is stamped startNanos + n × stepNanos, so A's fixes are 1 s apart and
        // B's 20 s apart; the assertions still expect a single path for B.
        ride("A", startedAt = 2_000, fixes = List(10) { 52.5 + it * 0.0001 to 13.40 }, stepNanos = 1_000_000_000L)
        ride("B", startedAt = 1_000, fixes = List(10) { 52.5 to 13.30 + it * 0.01 }, stepNanos = 20_000_000_000L)
        ride("C", startedAt = 500, fixes = emptyList(), stepNanos = 0)
        // D keeps status RECORDING, and the expected totals, map rides and raw point count all
        // leave it out.
        ride("D", startedAt = 3_000, fixes = List(3) { 52.0 to 13.0 + it * 0.001 }, stepNanos = 1_000_000_000L, status = "RECORDING")
        upload("A", "VALIDATED")
        upload("B", "QUEUED")
        val rides = RideHistorySource(database).rideSummaries.first()
        ResearchCoverageSource(database).load(rides, database.researchUploadDao().observeAll().first())
    }

    @Test fun coverageCountsStoredRidesAndDrawsOnePathPerRideWithFixes() {
        val coverage = loadCoverage()
        val summary = coverage.contribution
        // A, B and C count but D does not; each seeded ride lasts 60 s on both clocks, so the
        // total is 3 × 60 s in nanoseconds.
        assertEquals(3, summary.activeRideCount)
        assertEquals(3 * 60_000_000_000L, summary.totalDurationNanos)
        // A contributes 9 steps of 0.0001° latitude, about 100.1 m. B contributes 9 steps of 0.01°
        // longitude at 52.5° N, about 6 092 m. The tolerance is 1 m.
        assertEquals(100.1 + 6_092.2, summary.totalDistanceMeters, 1.0)
        // A's VALIDATED upload counts as uploaded and B's QUEUED upload as processing;
        // processingStatus turns A's VALIDATED into FINISHED.
        assertEquals(1, summary.contributionsUploaded)
        assertEquals(1, summary.contributionsProcessing)
        // A started later than B yet comes first; C has no fixes, so it gets no map entry and is
        // counted in ridesWithoutMapData instead.
        assertEquals(listOf("A", "B"), coverage.mapRides.map { it.summary.rideId })
        assertEquals(listOf(1, 1), coverage.mapRides.map { it.geometry.paths.size })
        assertEquals(1, coverage.ridesWithoutMapData)
        assertEquals(ResearchProcessingStatus.FINISHED, coverage.processingStatus("A"))
        // Twenty raw points, ten each from A and B; D's three fixes are not included.
        assertEquals(20, coverage.rawLocationPointCount)
    }

    @Test fun tapOnTheMapChoosesTheNearestRideWhichThenOpens() {
        val coverage = loadCoverage()
        var opened: String? = null
        // Robolectric's package manager has to know the bare ComponentActivity before
        // ActivityScenario can launch it.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { activity ->
            activity.setContent { PridaVioTheme { ResearchCoverageScreen(coverage, onBack = {}, onOpenRide = { opened = it }) } }
        }
        // The map is fitted to both rides; its centre (52.50045, 13.35) lies on B, 5 km from A, which
        // is chosen first.
        compose.onNodeWithText("Map:", substring = true).performScrollTo().performTouchInput { click(center) }
        // The tap selects a ride and reveals the open-details action; clicking it passes the
        // selected ride id to onOpenRide, which the test captures in opened.
        compose.onNodeWithText(context.getString(R.string.coverage_open_details)).performScrollTo().performClick()
        assertEquals("B", opened)
    }

    @Test fun routeBuilderSplitsAtGapsAndJumpsDropsMockedFixesAndKeepsTheBudget() {
        // A budget of 40 drawn points against 400 raw points forces the accumulator to thin what
        // it keeps for display.
        val builder = CoverageRouteBuilder.Accumulator(rawPointCount = 400, pointBudget = 40)
        var nanos = 0L
        fun add(lat: Double, lon: Double, stepNanos: Long = 1_000_000_000L, mocked: Boolean = false) {
            nanos += stepNanos
            builder.add(CoverageLocationPoint(lat, lon, null, nanos, mocked))
        }
        // Run 1: 200 fixes one second apart, from 52.0 up to 52.0199.
        repeat(200) { add(52.0 + it * 0.0001, 13.0) }
        // A mocked fix far from every run; the expected path count and distance show it neither
        // opens a path nor adds distance.
        add(10.0, 10.0, mocked = true)
        // Run 2 begins 60 s after the mocked fix, a time gap that starts a new path.
        repeat(100) { add(52.1 + it * 0.0001, 13.0, stepNanos = if (it == 0) 60_000_000_000L else 1_000_000_000L) }
        repeat(100) { add(53.0 + it * 0.0001, 13.0) } // the first fix is 100 km from the last: a jump
        val geometry = builder.finish()

        // Three paths in all: run 1, run 2 after the 60 s gap, and run 3 after the 100 km jump.
        assertEquals(3, geometry.paths.size)
        assertEquals(true, geometry.displayPointCount <= 40)
        // The first path ends on run 1's last fix, 52.0 + 199 × 0.0001, so thinning keeps that
        // endpoint.
        assertEquals(52.0199, geometry.paths[0].last().latitude, 1e-9)
        // Only steps inside runs count, 199 + 99 + 99 steps of about 11.12 m each; the gap, the
        // jump and the mocked fix add nothing.
        assertEquals((199 + 99 + 99) * 11.12, geometry.recordedDistanceMeters, 5.0)
    }

    private suspend fun ride(id: String, startedAt: Long, fixes: List<Pair<Double, Double>>, stepNanos: Long, status: String = "COMPLETED") {
        // startedAt is in milliseconds and is reused, scaled, as the monotonic start in
        // nanoseconds; each ride then ends 60 000 ms and 60 s later.
        val startNanos = startedAt * 1_000_000L
        database.rideDao().insert(
            RideEntity(id, startedAt, startNanos, startedAt + 60_000, startNanos + 60_000_000_000L, status, null, "0.2.0", 6),
        )
        // epochTimeMillis advances only 1 ms per fix, while elapsedRealtimeNanos advances by
        // stepNanos, which sets the spacing the coverage code works with.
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
        // One upload row per ride, with id upload-<rideId> and source type RIDE_EXPORT; only the
        // state differs between A and B.
        database.researchUploadDao().insertIfAbsent(
            ResearchUploadEntity(
                "upload-$rideId", "RIDE_EXPORT", rideId, "sha-$rideId", "/tmp/$rideId.zip", 10, null, state,
                0, 0, null, null, null, null, null,
            ),
        )
    }
}
