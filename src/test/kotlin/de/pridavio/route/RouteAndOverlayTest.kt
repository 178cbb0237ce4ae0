/*
 * Tests the route view of a stored ride and the import of research overlays onto it. storeRide
 * writes one finalized ride of one-second fixes, and routeOf finds its summary through
 * RideHistorySource and loads its windowed route through RideRouteSource. The overlay test writes
 * zip artifacts holding a manifest and windows.csv into the cache directory. It passes them
 * through prepareOverlayImport and commitOverlayImport, with mutableStateOf holders as the screen
 * state, maps the stored windows onto the route, and finally removes the overlay. The database
 * singleton is dropped before and after every test.
 */
package de.pridavio.route

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import de.pridavio.data.local.RoadSurfaceDatabase
import de.pridavio.dropDatabaseSingleton
import de.pridavio.data.local.createRecordingRide
import de.pridavio.data.local.toEntity
import de.pridavio.history.RideHistorySource
import de.pridavio.location.LocationReading
import de.pridavio.overlay.OverlayImportPreview
import de.pridavio.overlay.OverlayImportStatus
import de.pridavio.overlay.OverlayMappingStatus
import de.pridavio.overlay.OverlayRouteMapper
import de.pridavio.overlay.ResearchOverlayStore
import de.pridavio.overlay.RideContentFingerprint
import de.pridavio.profile.RecordingContext
import de.pridavio.ui.screen.commitOverlayImport
import de.pridavio.ui.screen.deleteOverlay
import de.pridavio.ui.screen.prepareOverlayImport
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteAndOverlayTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use calls getInstance again; after dropDatabaseSingleton this opens a
     * fresh instance.
     */
    private val database get() = RoadSurfaceDatabase.getInstance(context)

    @Before @After fun dropSingleton() = dropDatabaseSingleton()

    /** Ride of 210 s with a fix every second for 200 s northward (0.0001° each); the fix at 100 s is 50 m accurate. */
    private suspend fun storeRide(id: String = "ride-1", fixes: Int = 200) {
        // START is the monotonic ride start, and every fix time and the end time are offsets from
        // it, so route seconds count from START.
        database.rideDao().insert(createRecordingRide(id, 1_700_000_000_000, START, "0.2.0", RecordingContext()))
        // Fix n sits at latitude 48.0 + n × 0.0001 and time START + n s; fix 100 alone reports 50
        // m accuracy, every other fix 5 m.
        database.locationSampleDao().insertAll((0 until fixes).map { second ->
            LocationReading(48.0 + second * 0.0001, 11.0, null, null, if (second == 100) 50f else 5f, 1_700_000_000_000 + second * 1_000L, START + second * 1_000_000_000L, null, "gps", false).toEntity(id)
        })
        // The ride ends 210 s after START while the last fix is at 199 s, leaving the final ten
        // seconds with no new fix.
        database.rideDao().finalizeRide(id, "COMPLETED", 1_700_000_210_000, START + 210_000_000_000, "USER_STOPPED")
    }

    private suspend fun routeOf(id: String = "ride-1") =
        RideRouteSource(database).load(RideHistorySource(database).rideSummaries.first().single { it.rideId == id })

    @Test fun previewHasAtMost96PointsAndThePathDistance() = runBlocking {
        storeRide()
        storeRide("single", fixes = 1)
        // Two rides share the database, so the preview is loaded by ride id.
        val preview = RideRoutePreviewSource(database).load("ride-1")
        // Preview points are normalised into the unit square and capped at 96, while the 200
        // source fixes are still counted.
        assertTrue(preview.points.size in 2..96 && preview.points.all { it.x in 0f..1f && it.y in 0f..1f })
        // 199 steps of 0.0001° latitude, 11.12 m each.
        assertEquals(2212.8, preview.recordedGpsPathDistanceMeters!!, 0.5)
        assertEquals(200, preview.sourcePointCount)
        val single = RideRoutePreviewSource(database).load("single")
        // A single fix has no path to measure, so its distance is null while the point is still
        // counted.
        assertEquals(null to 1, single.recordedGpsPathDistanceMeters to single.sourcePointCount)
    }

    @Test fun routeMapsOneSecondWindowsWithTheirQuality() = runBlocking {
        storeRide()
        val route = routeOf()
        // 210 windows: one per second from START to the ride end.
        assertEquals(210, route.summary.windowCount)
        // Windows touching the 50 m fix and those 1-5 s past the last fix are LIMITED; later ones UNMAPPED.
        assertEquals(MappingQualityDistribution(198, 6, 6), route.summary.qualityDistribution)
        assertEquals(setOf(MappingReason.ACCURACY_LIMITED), route.segments[100].reasons)
        assertEquals(MappingQuality.LIMITED to setOf(MappingReason.LOCATION_AGE_LIMITED), route.segments[203].quality to route.segments[203].reasons)
        assertEquals(MappingQuality.UNMAPPED to setOf(MappingReason.LOCATION_STALE), route.segments[204].quality to route.segments[204].reasons)
        // The first and last fixes lie 0 s and 199 s from the ride start; with a fix every second
        // the longest gap is 1 s.
        assertEquals(listOf(0.0, 199.0, 1.0), listOf(route.summary.firstLocationSecondsFromRide, route.summary.lastLocationSecondsFromRide, route.summary.longestLocationGapSeconds))
    }

    @Test fun overlayPreviewsCommitsMapsAndIsRemoved() = runBlocking {
        storeRide()
        val route = routeOf()
        // The store opens artifacts through the content resolver, which reads the file URIs that
        // artifact returns.
        val store = ResearchOverlayStore(database, context.contentResolver)
        // The fingerprint row describes the stored ride's content; an artifact carries a
        // fingerprint computed from it so the import can tie the overlay to this ride.
        val fingerprintRow = database.rideDao().findFingerprintRow("ride-1")!!
        val preview = mutableStateOf<OverlayImportPreview?>(null)
        val message = mutableStateOf<String?>(null)
        val activeOverlayId = mutableStateOf<String?>(null)
        // prepareOverlayImport writes its result into the preview holder; the helper hands back
        // only the status.
        suspend fun prepare(uri: Uri): OverlayImportStatus {
            prepareOverlayImport(store, uri, route, preview, message)
            return preview.value!!.status
        }

        val artifact = artifact("overlay.zip", RideContentFingerprint.calculate(fingerprintRow))
        assertEquals(OverlayImportStatus.MATCHED, prepare(artifact))
        // Commit stores the overlay, sets the result message and makes the new overlay active.
        commitOverlayImport(store, preview.value!!, message, activeOverlayId, preview)
        assertEquals("Import result: MATCHED" to "overlay-1", message.value to activeOverlayId.value)
        val stored = store.observeForRide("ride-1").first().single()
        // windowCount 2 matches the two data rows of windows.csv.
        assertEquals(listOf("overlay-1", 2), listOf(stored.overlayId, stored.windowCount))
        // Route window 100 (100-101 s) is split in half by the two overlay windows, so neither covers more than half.
        val mapped = OverlayRouteMapper.map(route.segments, store.windows("overlay-1")!!).groupingBy { it.status to it.activityClass }.eachCount()
        assertEquals(
            mapOf((OverlayMappingStatus.MATCHED to "BASELINE") to 100, (OverlayMappingStatus.NO_OVERLAY_WINDOW to null) to 1, (OverlayMappingStatus.MATCHED to "HIGH_ACTIVITY") to 103, (OverlayMappingStatus.ROUTE_UNMAPPED to null) to 6),
            mapped,
        )

        // Importing the same artifact again is reported as DUPLICATE.
        assertEquals(OverlayImportStatus.DUPLICATE, prepare(artifact))
        // A fingerprint computed from a row claiming 201 fixes differs from the ride's own, so the
        // artifact no longer matches its source.
        val otherContent = RideContentFingerprint.calculate(fingerprintRow.copy(locationSampleCount = 201))
        assertEquals(OverlayImportStatus.SOURCE_MISMATCH, prepare(artifact("other.zip", otherContent, overlayId = "overlay-2")))
        // The manifest declares 3 windows while windows.csv holds 2, so the artifact is rejected.
        assertEquals(OverlayImportStatus.INVALID_ARTIFACT, prepare(artifact("short.zip", RideContentFingerprint.calculate(fingerprintRow), overlayId = "overlay-3", windowCount = 3)))
        // A plain text file that is not a zip is rejected as well.
        assertEquals(OverlayImportStatus.INVALID_ARTIFACT, prepare(Uri.fromFile(File(context.cacheDir, "plain.zip").apply { writeText("not a zip") })))

        // Deleting leaves no overlay for the ride and no stored windows for overlay-1, while the
        // ride itself stays.
        deleteOverlay(store, stored, message, activeOverlayId)
        assertEquals("Overlay removed; ride and raw data were retained.", message.value)
        assertEquals(emptyList<Any>() to null, store.observeForRide("ride-1").first() to store.windows("overlay-1"))
    }

    private fun artifact(name: String, fingerprint: String, overlayId: String = "overlay-1", windowCount: Int = 2): Uri {
        // trimMargin strips the indentation up to each |, leaving valid JSON over several lines;
        // fingerprint, overlayId and windowCount vary per case.
        val manifest = """{"formatVersion":1,"analysisContractVersion":1,"overlayId":"$overlayId","rideId":"ride-1","rideExportSha256":"abc",
            |"analysisType":"SENSOR_ACTIVITY","analysisMethod":"SHADOW_RETENTION_CLASSIFICATION","analysisPipelineVersion":"0.1",
            |"sourceExportFormatVersion":4,"sourcePlatform":"ANDROID","timeBasis":"SECONDS_FROM_RIDE_START","timeWindowSemantics":"HALF_OPEN",
            |"createdAt":"2026-12-17T12:00:00Z","sourceRideFingerprint":"$fingerprint","sourceRideFingerprintAlgorithm":"ride-content-fingerprint-v1",
            |"windowCount":$windowCount,"provenance":"test"}""".trimMargin()
        // Two half-open windows split at 100.5 s, timed in seconds from ride start; the second
        // row's quality_flags are quoted because they contain a comma.
        val windows = "source_window_index,window_start_seconds,window_end_seconds,activity_class,activity_provenance,quality_flags\n" +
            "0,0,100.5,BASELINE,python,\n1,100.5,210,HIGH_ACTIVITY,python,\"GPS,GAP\"\n"
        val file = File(context.cacheDir, name)
        // Each map entry becomes one zip entry, and closeEntry finishes it before the next one
        // starts.
        ZipOutputStream(file.outputStream()).use { zip ->
            mapOf("manifest.json" to manifest, "windows.csv" to windows).forEach { (entry, text) ->
                zip.putNextEntry(ZipEntry(entry))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        return Uri.fromFile(file)
    }

    private companion object {
        const val START = 5_000_000_000_000L
    }
}
