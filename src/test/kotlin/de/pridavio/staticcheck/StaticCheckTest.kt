/*
 * Robolectric tests of the static sensor check. They cover a simulated still phone fed into
 * StaticCheckController and stored, a check refused while a ride is active on MainActivity's
 * static check screen, and the check's export shared as a ZIP. stillPhoneCheck drives the shadow
 * sensors and the main looper's clock together, since the controller's timing runs on that looper.
 * openStaticCheckScreen seeds onboarding, profile, consent and developer mode before it launches
 * MainActivity and navigates to the screen. The Room singleton and the file provider roots are
 * reset both before and after each test, so no rows or shared roots pass from one test to the
 * next.
 */
package de.pridavio.staticcheck

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.hardware.SensorManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import de.pridavio.MainActivity
import de.pridavio.R
import de.pridavio.data.local.RoadSurfaceDatabase
import de.pridavio.dropDatabaseSingleton
import de.pridavio.forgetFileProviderRoots
import de.pridavio.profile.MountPosition
import de.pridavio.profile.MountingType
import de.pridavio.profile.RecordingProfile
import de.pridavio.profile.RecordingProfileStore
import de.pridavio.ride.RideSessionStore
import de.pridavio.sensor.MotionSensor
import de.pridavio.settings.AppExperienceMode
import de.pridavio.settings.AppExperienceModeStore
import de.pridavio.settings.AppSettingsStore
import de.pridavio.upload.ResearchSharingStore
import de.pridavio.upload.ResearchUploadConsentDecision
import java.time.Duration
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class StaticCheckTest {
    /**
     * An empty rule starts no activity itself; each test launches MainActivity through
     * ActivityScenario, and the rule finds that activity's compose hierarchy.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    @Before @After fun forgetShareRoots() = forgetFileProviderRoots()

    /**
     * Also runs on both sides of each test, so a test never sees a database instance opened by an
     * earlier one.
     */
    @Before @After fun dropDatabase() = dropDatabaseSingleton()

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)
    /**
     * Each poll idles the main looper so queued UI work runs before the nodes are fetched; it
     * gives up after 20 s and returns the first matching node.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).run {
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); fetchSemanticsNodes().isNotEmpty() }
        get(0)
    }
    /**
     * Builds a new store on each access, over whatever instance getInstance returns at that
     * moment, so it follows a reopened database.
     */
    private val store get() = StaticCheckStore(RoadSurfaceDatabase.getInstance(context))

    /**
     * A phone lying still: every motion sensor reports at 50 Hz through ShadowSensorManager while the
     * test moves the main looper's clock through the 1 s preparation and the measurement.
     */
    private fun stillPhoneCheck(seconds: Int): StaticCheckProgress {
        val manager = shadowOf(context.getSystemService(SensorManager::class.java))
        // One shadow sensor for each MotionSensor entry, registered with the shadow manager, so
        // the controller finds every motion type present.
        val devices = MotionSensor.entries.associateWith { ShadowSensor.newInstance(it.androidType).also(manager::addSensor) }
        // The scope runs on Dispatchers.Main, which under Robolectric is the main looper that this
        // method advances by hand.
        val controller = StaticCheckController(context, CoroutineScope(Dispatchers.Main), preparationSeconds = 1, measurementSeconds = seconds)
        val looper = shadowOf(Looper.getMainLooper())
        controller.start()
        // Moves past the 1 s preparation so that the measurement has begun before the first event
        // arrives.
        looper.idleFor(Duration.ofSeconds(1))
        // Sends 50 events per simulated second to each sensor; for seconds = 3, i runs from 0 to
        // 149, giving the 150 samples per sensor that the first test expects.
        for (i in 0 until seconds * 50) {
            devices.forEach { (sensor, device) ->
                val z = if (sensor == MotionSensor.ACCELEROMETER || sensor == MotionSensor.GRAVITY) 9.80665f else 0f
                // Event timestamps start at 5 s and step by 20 ms, that is 50 Hz; for i = 149 the
                // timestamp is 5_000_000_000 + 2_980_000_000 = 7.98 s.
                manager.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(device).setValues(floatArrayOf(0f, 0f, z))
                        .setTimestamp(5_000_000_000L + i * 20_000_000L).build()
                )
            }
            // The clock moves 1 s after each 50th event (i = 49, 99, 149), so the measurement
            // window closes just as the last batch has been sent.
            if (i % 50 == 49) looper.idleFor(Duration.ofSeconds(1))
        }
        // Analysis runs on; saving goes through Room's own threads.
        val deadline = System.currentTimeMillis() + 20_000
        // Waits up to 20 s of real time while the state is ANALYZING, idling the looper every 10
        // ms. It returns whatever state holds on leaving, so a timeout shows up as a failed
        // assertion rather than a hang.
        while (controller.progress.value.state == StaticCheckState.ANALYZING && System.currentTimeMillis() < deadline) {
            looper.idle()
            Thread.sleep(10)
        }
        return controller.progress.value
    }

    @Test fun stillPhoneCheckIsStoredWithItsSensorResultsAndListed() = runBlocking {
        val progress = stillPhoneCheck(3)
        // For a completed still check the progress message is the classification itself, "PASS".
        assertEquals(StaticCheckState.COMPLETED to "PASS", progress.state to progress.message)
        val stored = store.find(progress.resultId!!)!!
        assertEquals("PASS", stored.check.classification)
        // Expects every MotionSensor, sorted by Android type, with 3 s × 50 Hz = 150 samples.
        assertEquals(
            MotionSensor.entries.map { it.androidType to 150 }.sortedBy { it.first },
            stored.sensorResults.map { it.sensorType to it.sampleCount },
        )
        // The rate comes from events whose timestamps are 20 ms apart, which is 50 Hz.
        val rate = stored.metrics.first { it.sensorType == MotionSensor.GYROSCOPE.androidType && it.metricName == "delivery.event_rate_hz" }
        assertEquals(50.0, rate.metricValue, 1e-6)
        // The database was dropped before the test, so the first check listed by the first
        // emission of the flow is this one.
        assertEquals(progress.resultId, store.checks.first().first().id)
    }

    /** MainActivity with onboarding done, in developer mode, on its static check screen. */
    private fun openStaticCheckScreen(): ActivityScenario<MainActivity> {
        // Onboarding done, a complete handlebar-mounted profile, research consent declined and
        // developer mode are all stored before launch, so MainActivity starts with them already
        // set.
        AppSettingsStore(context).completeOnboarding()
        RecordingProfileStore(context).save(RecordingProfile("", "Acme", "M1", MountingType.FIXED_MOTORCYCLE_MOUNT, MountPosition.HANDLEBAR))
        ResearchSharingStore(context).setConsent(ResearchUploadConsentDecision.DECLINED)
        AppExperienceModeStore(context).set(AppExperienceMode.DEVELOPER)
        // Done before launch, so any WorkManager.getInstance call from the activity finds the test
        // instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The navigation item is found by a content description built from the nav_research label;
        // useUnmergedTree matches it even where it is merged into a parent's semantics.
        compose.onNodeWithContentDescription(text(R.string.navigation_content_description, text(R.string.nav_research)), useUnmergedTree = true).performClick()
        compose.onAllNodesWithText(text(R.string.open_static_sensor_check))[0].performClick()
        return scenario
    }

    /**
     * The qualifiers give a tall 420 × 2400 dp screen, so more of the screen's content lies on
     * screen at once.
     */
    @Test @Config(qualifiers = "w420dp-h2400dp") fun checkStartedDuringARideFailsWithItsMessage() {
        openStaticCheckScreen().use {
            // RideSessionStore is called on its type, so its state outlives this test; the finally
            // block ends the ride even when an assertion fails.
            RideSessionStore.requestStart()
            try {
                compose.onAllNodesWithText(text(R.string.start_static_check))[0].performClick()
                shown("State: FAILED")
                shown("Stop the active ride before a static check.")
            } finally {
                RideSessionStore.fail("test over")
            }
        }
    }

    @Test @Config(qualifiers = "w420dp-h2400dp") fun exportIsSharedAsAZipOfTheThreeFilesWithTheStoredRows() {
        // The check is stored before the screen opens, so its list entry shows "Check" followed by
        // the first 8 characters of its id.
        val id = stillPhoneCheck(3).resultId!!
        val stored = runBlocking { store.find(id)!! }
        val uri = openStaticCheckScreen().use {
            shown("Check ${id.take(8)}…").performClick()
            shown(text(R.string.export_static_check)).performScrollTo().performClick()
            var chooser: Intent? = null
            // Keeps the first non-null started activity in chooser, because nextStartedActivity
            // removes each intent from the shadow's queue as it returns it.
            compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); (chooser ?: shadowOf(context as Application).nextStartedActivity.also { chooser = it }) != null }
            // The chooser wraps the send intent in EXTRA_INTENT, and that intent's EXTRA_STREAM is
            // the archive's content URI.
            chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        }
        // The shared content URI names the archive in the exports provider's static-check folder.
        assertEquals("${context.packageName}.exports", uri.authority)
        // Opens the archive in filesDir/static-check-exports by the URI's last path segment. Each
        // entry's text is split on CRLF, the header row is dropped and empty lines, such as one
        // after a trailing CRLF, are removed.
        val files = ZipFile(File(context.filesDir, "static-check-exports/${uri.lastPathSegment}")).use { zip ->
            zip.entries().toList().associate { entry ->
                entry.name to zip.getInputStream(entry).reader().readText().split("\r\n").drop(1).filter(String::isNotEmpty)
            }
        }
        // associate keeps insertion order, so this also checks the order of the entries inside the
        // archive.
        assertEquals(listOf("manifest.json", "sensor_results.csv", "metrics.csv"), files.keys.toList())
        // Only the first three CSV columns of each row are compared with the stored sensor
        // results, row for row and in order.
        assertEquals(
            stored.sensorResults.map { "${it.sensorType},${it.available},${it.sampleCount}" },
            files.getValue("sensor_results.csv").map { it.split(',').take(3).joinToString(",") },
        )
        // Metric rows are compared whole, so the exported text of each value must equal Kotlin's
        // toString of the stored Double.
        assertEquals(stored.metrics.map { "${it.sensorType},${it.metricName},${it.metricValue},${it.unit}" }, files.getValue("metrics.csv"))
    }
}
