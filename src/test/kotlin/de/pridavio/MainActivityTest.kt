/*
 * Drives the app as a whole through MainActivity's Compose screens under Robolectric: onboarding
 * and consent, a ride with simulated sensors and GPS, ride list and detail, export to a share
 * chooser, profile saving, locale switching, crash report deletion, permission refusal, research
 * upload queuing, developer mode, the research map and the research tab. Each test seeds state
 * through the app's stores or its Room database, launches the activity with ActivityScenario, then
 * finds and taps nodes by their resource strings. The database singleton and FileProvider roots
 * are reset around each test, and a test WorkManager is installed before each one.
 * RideSessionStore is process-wide, so a test that leaves a session open ends it itself.
 */
package de.pridavio

import android.Manifest
import android.app.Application
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import de.pridavio.crash.CrashReportStore
import de.pridavio.data.local.RoadSurfaceDatabase
import de.pridavio.data.local.toEntity
import de.pridavio.history.formatRideStartTime
import de.pridavio.location.LocationReading
import de.pridavio.profile.MountPosition
import de.pridavio.profile.MountingType
import de.pridavio.profile.RecordingProfile
import de.pridavio.profile.RecordingProfileStore
import de.pridavio.ride.RideSessionStore
import de.pridavio.ride.RideState
import de.pridavio.sensor.MotionSensor
import de.pridavio.service.RideRecordingService
import de.pridavio.settings.AppSettingsStore
import de.pridavio.upload.EnrollmentResult
import de.pridavio.upload.HistoricalUploadDecision
import de.pridavio.upload.ResearchEnrollmentStore
import de.pridavio.upload.ResearchSharingStore
import de.pridavio.upload.ResearchUploadConsentDecision
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The app as one whole, driven through MainActivity's screens (a tall screen, so nothing needs scrolling). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
class MainActivityTest {
    /**
     * An empty rule owns no activity; ActivityScenario.launch supplies the activity, and the rule
     * then finds whatever Compose content that activity sets.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A profile complete enough for launchSetUp to skip onboarding; Acme and M1 come back as the
     * ride detail's "Acme M1" and in the stored model checks.
     */
    private val profile = RecordingProfile("", "Acme", "M1", MountingType.FIXED_MOTORCYCLE_MOUNT, MountPosition.HANDLEBAR)

    @Before @After fun dropDatabase() = dropDatabaseSingleton()

    /**
     * Reset around each test; the export test checks the authority and file name of the URI it
     * gets back.
     */
    @Before @After fun forgetShareRoots() = forgetFileProviderRoots()

    // Robolectric doesn't run the manifest's startup provider that would initialise WorkManager.
    @Before fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app)

    /**
     * Resolves in the current app locale, so after the German switch the same id returns the
     * German text.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Takes the first matching node, because a label can appear on more than one node.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text)[0].performClick()
    /**
     * The text doubles as the failure message, so a failed check names the missing label.
     */
    private fun shown(text: String) = assertTrue(text, compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty())
    /**
     * A tab is found by navigation_content_description formatted with the tab's own label,
     * searched in the unmerged semantics tree.
     */
    private fun tab(label: Int) = compose.onNodeWithContentDescription(text(R.string.navigation_content_description, text(label)), useUnmergedTree = true).performClick()
    /**
     * Idles Robolectric's main looper before each check, because posted work such as flow
     * emissions and service callbacks runs only when the test drains it; gives up after 20 s.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** A finished ride as the recording service leaves it: 2 s, a fix each second, 11 m apart. */
    private fun storeRide() = runBlocking {
        val database = RoadSurfaceDatabase.getInstance(app)
        // Created in its recording state at epoch 1_700_000_000_000 ms, the value later formatted
        // with formatRideStartTime to find the ride on screen.
        database.rideDao().insert(de.pridavio.data.local.createRecordingRide("ride-1", 1_700_000_000_000, 1_000_000_000, "0.2.0", profile.snapshot()))
        // For it = 0, 1, 2, latitude rises by 1e-4° (about 11 m) and the timestamps step by 1_000
        // ms and by 1 s of elapsed nanos.
        database.locationSampleDao().insertAll((0..2).map { LocationReading(52.5 + it * 1e-4, 13.4, null, null, 5f, 1_700_000_000_000 + it * 1_000L, (it + 1) * 1_000_000_000L, null, "gps", false).toEntity("ride-1") })
        // Finalised as COMPLETED 2 s after its start; the list, export and upload offer read this
        // finished state.
        database.rideDao().finalizeRide("ride-1", "COMPLETED", 1_700_000_002_000, 3_000_000_000, "USER_STOPPED")
    }

    /** Onboarding and consent done, a complete profile: the app opens on its tabs. */
    private fun launchSetUp(permitted: Boolean = true, consent: ResearchUploadConsentDecision = ResearchUploadConsentDecision.DECLINED): ActivityScenario<MainActivity> {
        // Stores are written before launch so the activity starts on its tabs and not on
        // onboarding.
        AppSettingsStore(app).completeOnboarding()
        RecordingProfileStore(app).save(profile)
        ResearchSharingStore(app).setConsent(consent)
        // With permitted = false nothing is granted, so starting a check or ride has to ask at
        // runtime.
        if (permitted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // Waits for the first composition so callers can look up nodes straight away.
        return ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }
    }

    @Test fun onboardingThenConsentThenHome() {
        // Nothing is stored yet, so the activity opens on onboarding.
        ActivityScenario.launch(MainActivity::class.java)
        tap(text(R.string.onboarding_data_action))
        // The same action label is tapped twice, moving past two pages that share it.
        tap(text(R.string.onboarding_data_action))
        tap(text(R.string.vehicle_motorcycle))
        // Text fields are picked by position: the first is the manufacturer and the second the
        // model.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Acme")
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("M1")
        tap(text(R.string.onboarding_vehicle_action))
        tap(text(R.string.mount_fixed_motorcycle))
        tap(text(R.string.position_handlebar))
        tap(text(R.string.onboarding_mounting_action))
        tap(text(R.string.onboarding_safety_action))
        // Consent is asked after the safety page; declining it lands on home, recognised by its
        // start ride button.
        shown(text(R.string.upload_consent_title))
        tap(text(R.string.upload_consent_decline))
        shown(text(R.string.start_ride))
        assertEquals(true, AppSettingsStore(app).onboardingCompleted.value)
        assertEquals("M1", RecordingProfileStore(app).load().motorcycleModel)
        assertEquals(ResearchUploadConsentDecision.DECLINED, ResearchSharingStore(app).consent.value.decision)
    }

    @Test fun rideStartedAndStoppedOnHomeIsListedWithItsDetails() {
        val sensorManager = app.getSystemService(SensorManager::class.java)
        // Sensors are registered before launch, one per MotionSensor type, so the app finds them
        // when it registers listeners.
        val sensors = MotionSensor.entries.map { ShadowSensor.newInstance(it.androidType).also(shadowOf(sensorManager)::addSensor) }
        launchSetUp()
        // A running measurement check is cancelled by the ride start and shows so afterwards.
        tap(text(R.string.check_measurement))
        tap(text(R.string.start_ride))
        // The tap only queues the start intent; the test builds the service from that intent and
        // delivers it as start id 1.
        val service = Robolectric.buildService(RideRecordingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        until { RideSessionStore.snapshot.value.rideState == RideState.Recording }
        // The session id names the ride row read back after the ride.
        val rideId = RideSessionStore.snapshot.value.sessionId!!
        // 3 s of 20 ms ticks: one event per sensor each tick, a fix each second.
        repeat(150) { tick ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Events carry the advanced elapsed clock, so their timestamps follow the simulated
            // time.
            val now = SystemClock.elapsedRealtimeNanos()
            sensors.forEach { sensor ->
                val values = if (sensor.type == Sensor.TYPE_ROTATION_VECTOR) floatArrayOf(0f, 0f, 0f, 1f, 0f) else floatArrayOf(0.1f, 0.2f, 9.8f)
                shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(now).setAccuracy(3).build(), sensor)
            }
            // At 50 ticks a second, tick % 50 == 49 sends a fix at ticks 49, 99 and 149, which
            // makes three fixes.
            if (tick % 50 == 49) shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = 52.5 + tick * 1e-5; longitude = 13.4; accuracy = 5f; speed = 8f
                    time = System.currentTimeMillis(); elapsedRealtimeNanos = now
                })
        }
        tap(text(R.string.stop_ride))
        // The stop intent reaches the same service instance as start id 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        until { RideSessionStore.snapshot.value.rideState == RideState.Stopped }
        // Destroyed only after the state reaches Stopped.
        service.destroy()
        shown(text(R.string.setup_check_cancelled))

        tab(R.string.nav_rides)
        // The list labels rides by their formatted start time, which is read from the row because
        // it is set during the run.
        val started = runBlocking { RoadSurfaceDatabase.getInstance(app).rideDao().findById(rideId)!!.startedAtEpochMillis }
        until { compose.onAllNodesWithText(formatRideStartTime(started)).fetchSemanticsNodes().isNotEmpty() }
        tap(formatRideStartTime(started))
        // The summary heading marks the detail screen as loaded.
        until { compose.onAllNodesWithText(text(R.string.ride_summary)).fetchSemanticsNodes().isNotEmpty() }
        shown(text(R.string.ride_details))
        shown("Acme M1")
    }

    @Test fun exportFromRideDetailHandsAZipToTheShareChooser() {
        val scenario = launchSetUp()
        // The home screen's last ride opens it.
        storeRide()
        until { compose.onAllNodesWithText(text(R.string.last_ride)).fetchSemanticsNodes().isNotEmpty() }
        tap(formatRideStartTime(1_700_000_000_000))
        until { compose.onAllNodesWithText(text(R.string.export_ride)).fetchSemanticsNodes().isNotEmpty() }
        tap(text(R.string.export_ride))
        var chooser: Intent? = null
        // nextStartedActivity removes the intent it returns, so the first non-null result is kept
        // in chooser and not read again.
        until { (chooser ?: shadowOf(app).nextStartedActivity.also { chooser = it }) != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The chooser carries the actual share intent in EXTRA_INTENT.
        val share = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/zip", share.type)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // single() needs exactly one export file, which the reset roots and database make
        // possible.
        val file = File(app.filesDir, "exports").listFiles()!!.single()
        // The content URI's authority is the exports provider, and its last segment is the file's
        // name.
        assertEquals("de.pridavio.exports" to file.name, uri.authority to uri.lastPathSegment)
        // Entry names in the order the zip stores them.
        assertEquals(listOf("manifest.json", "sensor_samples.csv", "location_samples.csv"), ZipFile(file).use { zip -> zip.entries().toList().map { it.name } })
        scenario.close()
    }

    @Test fun profileTabSavesAProfileSwitchesToGermanAndDeletesACrashReport() {
        // Written before launch so the profile tab finds a report on its first load.
        val crashes = CrashReportStore(File(app.filesDir, "crash-reports")).apply { write("UTC: 2026-01-02T03:04:05Z\nException: java.lang.IllegalStateException: boom") }
        val scenario = launchSetUp()
        tab(R.string.nav_profile)
        // Index 1 is the model field, as on the onboarding vehicle page.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("M2")
        tap(text(R.string.save_profile))
        shown(text(R.string.profile_saved))
        assertEquals("M2", RecordingProfileStore(app).load().motorcycleModel)

        until { compose.onAllNodesWithText(text(R.string.crash_report_title)).fetchSemanticsNodes().isNotEmpty() }
        tap(text(R.string.crash_report_delete))
        until { compose.onAllNodesWithText(text(R.string.crash_report_title)).fetchSemanticsNodes().isEmpty() }
        // Deleting through the UI removes the file the store reads back.
        assertNull(crashes.latest())

        // Kept in English so the check after recreation can show the label changed.
        val english = text(R.string.nav_profile)
        tap("Deutsch")
        // Choosing German sets the app-wide AppCompat locale list to "de".
        assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // The system applies the chosen app locale and recreates the activity; Robolectric leaves that to the test.
        RuntimeEnvironment.setQualifiers("de")
        scenario.recreate()
        compose.waitForIdle()
        assertTrue(text(R.string.nav_profile) != english)
        shown(text(R.string.nav_profile))
        // An empty list means follow the system locale; it is reset because the app locale
        // outlives the activity and would reach later tests.
        AppCompatDelegate.setApplicationLocales(androidx.core.os.LocaleListCompat.getEmptyLocaleList())
    }

    @Test fun refusedLocationForACheckLeavesALaterRideStartARide() {
        val scenario = launchSetUp(permitted = false)
        // Answers the app's permission request as the system dialog would.
        fun answer(granted: Boolean) = scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // On a grant, every permission in the request is granted on the shadow app before the
            // result is delivered.
            if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
            // The system ends the pending request before it reports the result.
            android.app.Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }.setBoolean(activity, false)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { if (granted) 0 else -1 })
        }
        tap(text(R.string.check_measurement))
        // The check's request is refused.
        answer(granted = false)
        tap(text(R.string.start_ride))
        // The ride start asks again, and this time the grant lets it go ahead.
        answer(granted = true)
        // Starting and not Recording, because no service is built here; only the queued start
        // intent is checked.
        assertEquals(RideState.Starting, RideSessionStore.snapshot.value.rideState)
        assertEquals(RideRecordingService.ACTION_START, shadowOf(app).nextStartedService.action)
        RideSessionStore.fail("test ends") // the process-wide store accepts the next test's start
    }

    /** Sharing granted and enrolled, one earlier ride: the profile tab offers to upload it. */
    private fun offerEarlierRecordings() {
        // Stored before launch so the profile tab counts one earlier recording.
        storeRide()
        ResearchEnrollmentStore(app).save(EnrollmentResult("inst-1", "token-1"))
        launchSetUp(consent = ResearchUploadConsentDecision.GRANTED)
        tab(R.string.nav_profile)
        // The plural string for quantity 1 shows that the count reached the screen.
        until { compose.onAllNodesWithText(app.resources.getQuantityString(R.plurals.upload_existing_count, 1, 1)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Source ids of the queued uploads, taken from the observing query's first emission.
     */
    private fun queuedRides() = runBlocking { RoadSurfaceDatabase.getInstance(app).researchUploadDao().observeAll().first() }.map { it.sourceEntityId }

    @Test fun earlierRecordingsAreCountedAndQueuedFromTheProfileTab() {
        offerEarlierRecordings()
        tap(text(R.string.upload_existing))
        until { compose.onAllNodesWithText(app.resources.getQuantityString(R.plurals.existing_queued, 1, 1)).fetchSemanticsNodes().isNotEmpty() }
        // Only the stored ride was queued.
        assertEquals(listOf("ride-1"), queuedRides())
    }

    @Test fun onlyNewRecordingsLeavesTheEarlierOnesUnqueued() {
        offerEarlierRecordings()
        tap(text(R.string.future_only))
        shown(text(R.string.future_only_confirmed))
        assertEquals(HistoricalUploadDecision.FUTURE_ONLY, ResearchSharingStore(app).historicalDecision.value)
        // Choosing future-only records FUTURE_ONLY and leaves the stored ride out of the queue.
        assertEquals(emptyList<String>(), queuedRides())
    }

    @Test fun developerModeFromTheProfileTabShowsTechnicalDetailsAndTheDeveloperHome() {
        launchSetUp()
        tab(R.string.nav_profile)
        // The developer options lie below even this screen's end.
        compose.onAllNodesWithText(text(R.string.enable_developer_mode))[0].performScrollTo().performClick()
        // Developer texts are matched as literal English strings and not through resources.
        shown("Upload diagnostics")
        shown("Codes: MOTORCYCLE · FIXED_MOTORCYCLE_MOUNT · HANDLEBAR · UNKNOWN")
        tab(R.string.nav_home)
        // The developer home differs from the normal one by its sensor inventory.
        shown("Sensor inventory")
    }

    @Test fun showIntroductionAgainReopensTheIntroduction() {
        launchSetUp()
        tab(R.string.nav_profile)
        tap(text(R.string.reopen_research_intro))
        shown(text(R.string.onboarding_research_title))
        // Reopening clears the onboarding flag; it does not just show a screen.
        assertEquals(false, AppSettingsStore(app).onboardingCompleted.value)
    }

    @Test fun researchMapFromARideDetailShowsItsRecordedRouteAndItsWindows() {
        storeRide()
        launchSetUp()
        tab(R.string.nav_rides)
        // The ride is listed under storeRide's formatted start time.
        until { compose.onAllNodesWithText(formatRideStartTime(1_700_000_000_000)).fetchSemanticsNodes().isNotEmpty() }
        tap(formatRideStartTime(1_700_000_000_000))
        until { compose.onAllNodesWithText(text(R.string.view_research_map)).fetchSemanticsNodes().isNotEmpty() }
        tap(text(R.string.view_research_map))
        val map = "Map: recorded-route-casing, recorded-route"
        // This exact node text appearing means the map and its route layers are composed.
        until { compose.onAllNodesWithText(map).fetchSemanticsNodes().isNotEmpty() }
        // Two 11 m steps in storeRide make about 22 m, shown to two decimals as 0.02 km.
        shown("0.02 km")
        // The map opens centred on the route, so a tap on its middle selects the route's first window.
        tap(map)
        // The first window covers the ride's first second, from 0.0 s to 1.0 s.
        shown("0.0 s–1.0 s")
    }

    @Test fun researchTabOpensCoverageAndTheStaticCheck() {
        launchSetUp()
        tab(R.string.nav_research)
        until { compose.onAllNodesWithText(text(R.string.open_coverage)).fetchSemanticsNodes().isNotEmpty() }
        tap(text(R.string.open_coverage))
        shown(text(R.string.coverage_title))
        // Back returns to the research tab, where the static check entry is tapped.
        tap(text(R.string.back))
        tap(text(R.string.open_static_sensor_check))
        shown(text(R.string.static_check_place_phone))
    }
}
