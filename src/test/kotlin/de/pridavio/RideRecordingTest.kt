/*
 * Exercises ride recording below the UI. It covers the session store and RideRecordingService
 * writing simulated sensor events and GPS fixes into Room, a start that fails without location
 * permission, recovery of a ride left recording, RideStateMachine transitions, the measurement
 * preflight check, and profile storage and validation. Before each test, one sensor per
 * MotionSensor type is added and location is granted, and the database singleton is dropped around
 * each test. Time moves forward through Robolectric's main looper in 20 ms ticks, each tick
 * feeding one event per sensor, with a fix every 50 ticks.
 */
package de.pridavio

import android.Manifest
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import de.pridavio.data.local.RoadSurfaceDatabase
import de.pridavio.data.local.createRecordingRide
import de.pridavio.data.recording.RideRecovery
import de.pridavio.diagnostics.MeasurementPreflightChecker
import de.pridavio.diagnostics.PreflightState
import de.pridavio.profile.MountPosition
import de.pridavio.profile.MountingType
import de.pridavio.profile.RecordingProfile
import de.pridavio.profile.RecordingProfileIssue
import de.pridavio.profile.RecordingProfileStore
import de.pridavio.ride.RideSessionStore
import de.pridavio.ride.RideState
import de.pridavio.ride.RideStateMachine
import de.pridavio.sensor.MotionSensor
import de.pridavio.service.RideRecordingService
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class RideRecordingTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use fetches the current singleton and does not keep one from construction.
     */
    private val database get() = RoadSurfaceDatabase.getInstance(app)
    private val profile = RecordingProfile("", "Acme", "M1", MountingType.FIXED_MOTORCYCLE_MOUNT, MountPosition.HANDLEBAR)
    /**
     * Set by device() before each test, one entry per MotionSensor type.
     */
    private lateinit var sensors: List<Sensor>

    @Before @After fun dropDatabase() = dropDatabaseSingleton()

    @Before fun device() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val sensorManager = app.getSystemService(SensorManager::class.java)
        sensors = MotionSensor.entries.map { SensorBuilder.newBuilder().setType(it.androidType).build().also(shadowOf(sensorManager)::addSensor) }
    }

    /** Advances the clock by [ticks] x 20 ms, each tick one event per sensor, a fix every second. */
    private fun ride(ticks: Int) {
        // The shadow of the sensor manager that device() added the sensors to.
        val sensorManager = shadowOf(app.getSystemService(SensorManager::class.java))
        repeat(ticks) { tick ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val now = SystemClock.elapsedRealtimeNanos()
            sensors.forEach { sensor ->
                val values = if (sensor.type == Sensor.TYPE_ROTATION_VECTOR) floatArrayOf(0f, 0f, 0f, 1f, 0f) else floatArrayOf(0.1f, 0.2f, 9.8f)
                sensorManager.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(sensor, values).setTimestamp(now).setAccuracy(3).build(), sensor)
            }
            // At 50 ticks a second this sends a fix after each full second: ticks 49, 99 and 149.
            if (tick % 50 == 49) shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = 52.5 + tick * 1e-5; longitude = 13.4; accuracy = 5f; speed = 8f
                    time = System.currentTimeMillis(); elapsedRealtimeNanos = now
                })
        }
        shadowOf(Looper.getMainLooper()).idle() // fixes reach the callback through the looper
    }

    /**
     * Polls in real time and not simulated time: it idles the looper, then sleeps 10 ms so work on
     * other threads can move on, and after 20 s fails with the current ride state in the message.
     */
    private fun pumpUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out in ${RideSessionStore.snapshot.value.rideState}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** As MainActivity.beginRide: the store starts the session, then the service is started. */
    private fun startRide(): ServiceController<RideRecordingService> {
        // Must be accepted; a refusal means a session was left open in the process-wide store.
        assertTrue(RideSessionStore.requestStart())
        RideRecordingService.start(app)
        // start(app) only queues the intent; the test builds the service from it and delivers it
        // as start id 1.
        return Robolectric.buildService(RideRecordingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    @Test fun wholeRideLeavesACompletedRowWithItsSamplesAndDiagnostics() {
        RecordingProfileStore(app).save(profile)
        val service = startRide()
        pumpUntil { RideSessionStore.snapshot.value.rideState == RideState.Recording }
        val rideId = RideSessionStore.snapshot.value.sessionId!!
        // 150 ticks = 3 s: 150 × 5 = 750 sensor events, plus fixes at ticks 49, 99 and 149.
        ride(150)
        // Live capture health, sampled each second, sees every sensor.
        assertEquals(5, RideSessionStore.snapshot.value.captureHealth.eventRates.size)
        // Six silent seconds start a common sensor gap; the next events end it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // One more tick adds 5 events, which makes 755, and the gap ends with them.
        ride(1)

        // As MainActivity.stopRide.
        assertTrue(RideSessionStore.requestStop())
        RideRecordingService.stop(app)
        // Delivered straight to the running instance's onStartCommand as start id 2.
        service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        pumpUntil { RideSessionStore.snapshot.value.rideState == RideState.Stopped }
        service.destroy()

        runBlocking {
            val row = database.rideDao().findById(rideId)!!
            assertEquals("COMPLETED", row.status)
            assertEquals("Stopped by user.", row.stopReason)
            assertEquals("Acme", row.motorcycleManufacturer)
            // 755 = 151 ticks × 5 sensors, with none lost between the writer and the table.
            assertEquals(755L, database.sensorSampleDao().countForRide(rideId))
            // Three fixes; the extra tick is tick 0, which sends none.
            assertEquals(3L, database.locationSampleDao().countForRide(rideId))
            assertEquals(755L, RideSessionStore.snapshot.value.writerCounts.persistedSensorSamples)
            val metadata = database.rideSensorMetadataDao().findForRide(rideId)
            // One metadata row per sensor.
            assertEquals(5, metadata.size)
            // A row already stored is skipped; the rest of the batch still goes in.
            database.rideSensorMetadataDao().insertAll(listOf(metadata[0], metadata[0].copy(sensorType = 99)))
            // 5 + 1: the duplicate of row 0 is skipped and the copy with sensorType 99 is added.
            assertEquals(6, database.rideSensorMetadataDao().findForRide(rideId).size)
            val diagnostics = database.rideDiagnosticsDao().findForRide(rideId)!!
            assertEquals(null, diagnostics.writerErrorType)
            assertTrue(diagnostics.sensorBatchesWritten > 0)
            val events = database.sensorDeliveryDiagnosticDao().findForRide(rideId).map { it.eventType }
            // The gap's start and resume events come from the six silent seconds and the tick
            // after them.
            assertTrue(events.containsAll(listOf("RECORDING_START", "SENSOR_REGISTRATION_SUCCEEDED", "COMMON_SENSOR_GAP_STARTED", "COMMON_SENSOR_GAP_RESUMED", "RECORDING_STOP_FINALIZED")))
        }
    }

    @Test fun rideWithoutLocationPermissionFails() {
        RecordingProfileStore(app).save(profile)
        // Revokes what device() granted, so the service finds no location permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val service = startRide()
        pumpUntil { RideSessionStore.snapshot.value.rideState is RideState.Failed }
        service.destroy()
        // A failed start still leaves a row, marked FAILED with its reason.
        val row = runBlocking { database.rideDao().findById(RideSessionStore.snapshot.value.sessionId!!)!! }
        assertEquals("FAILED", row.status)
        assertEquals("Location permission is missing.", row.stopReason)
    }

    @Test fun rideLeftRecordingBecomesInterrupted() = runBlocking {
        database.rideDao().insert(createRecordingRide("orphan", 1_000L, 5L, "0.2.0", profile.snapshot()))
        // Returns 1 here, for the one ride stored as recording.
        assertEquals(1, RideRecovery.recover(database, 2_000L, 9L))
        val row = database.rideDao().findById("orphan")!!
        assertEquals("INTERRUPTED", row.status)
        // The end time is the wall-clock value passed to recover.
        assertEquals(2_000L, row.endedAtEpochMillis)
    }

    @Test fun stateMachineRefusesAStartWhileRecordingAndAcceptsOneAfterAFailure() {
        val machine = RideStateMachine()
        assertTrue(machine.requestStart())
        assertTrue(machine.markRecording())
        // A second start while recording is refused.
        assertFalse(machine.requestStart())
        machine.fail("GPS lost")
        assertEquals(RideState.Failed("GPS lost"), machine.state)
        // After Failed, a new start is accepted.
        assertTrue(machine.requestStart())
        // A stop while still starting is accepted, so the notification's stop can end the start.
        assertTrue(machine.requestStop())
        assertTrue(machine.markStopped())
    }

    @Test fun preflightWithSensorsAndAFixReachesItsResult() {
        var state: PreflightState? = null
        // Runs on the main dispatcher, so ride() drives it through the same looper; the check
        // lasts 2 s of that clock.
        val checker = MeasurementPreflightChecker(app, CoroutineScope(Dispatchers.Main), durationMillis = 2_000L)
        // A running check cancelled and started again at once: the new check keeps its sensors.
        assertTrue(checker.start(profile) {})
        ride(1)
        // Cancelled and restarted at once, so the restart has to keep sensors the cancel released.
        checker.cancel()
        assertTrue(checker.start(profile) { state = it })
        // 110 ticks = 2.2 s, past the 2 s duration, with fixes at ticks 49 and 99.
        ride(110)
        // The cast fails the test if the check has not reached Complete.
        val result = (state as PreflightState.Complete).result
        assertTrue(result.sensors.all { it.available && it.eventCount > 0 })
        assertNotNull(result.locationFix)
        assertFalse("LOCATION_FIX_MISSING" in result.reasonCodes)
    }

    @Test fun savedProfileReloadsAndIncompleteOneIsReported() {
        // The padded model checks that saving trims whitespace, because the reload has to equal
        // the unpadded profile.
        RecordingProfileStore(app).save(profile.copy(motorcycleModel = " M1 "))
        val reloaded = RecordingProfileStore(app).load()
        // deviceModel is copied from the reload, so the comparison ignores whatever the store
        // fills in there.
        assertEquals(profile.copy(deviceModel = reloaded.deviceModel), reloaded)
        assertTrue(reloaded.isComplete)
        val incomplete = profile.copy(motorcycleModel = "", mountPosition = MountPosition.UNKNOWN)
        assertTrue(incomplete.isIncomplete)
        // Both missing fields are reported, each as its own issue.
        assertEquals(setOf(RecordingProfileIssue.MODEL, RecordingProfileIssue.MOUNT_POSITION), incomplete.validation.issues)
    }
}
