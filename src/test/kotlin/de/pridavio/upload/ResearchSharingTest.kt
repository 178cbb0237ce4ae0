package de.pridavio.upload

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import de.pridavio.MainActivity
import de.pridavio.R
import de.pridavio.data.local.RoadSurfaceDatabase
import de.pridavio.dropDatabaseSingleton
import de.pridavio.data.local.entity.LocationSampleEntity
import de.pridavio.data.local.entity.ResearchUploadEntity
import de.pridavio.data.local.entity.RideEntity
import de.pridavio.data.local.entity.SensorSampleEntity
import de.pridavio.data.local.entity.StaticSensorCheckEntity
import de.pridavio.profile.MountPosition
import de.pridavio.profile.MountingType
import de.pridavio.profile.RecordingProfile
import de.pridavio.profile.RecordingProfileStore
import de.pridavio.settings.AppSettingsStore
import de.pridavio.stub.research.ResearchBackendStandIn
import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/** Research sharing against the stand-in research server, reached through the JVM's https proxy. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ResearchSharingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var database: RoadSurfaceDatabase
    /**
     * These getters build a new object on each access, so they always use the current database and
     * context.
     */
    private val dao get() = database.researchUploadDao()
    private val sharing get() = ResearchSharingStore(context)
    private val workManager get() = WorkManager.getInstance(context)

    @Before fun setUp() {
        // Dropped first, so getInstance below opens a fresh database for this test.
        dropDatabaseSingleton()
        ResearchBackendStandIn.start()
        // Work runs on the calling thread once it is allowed to run; work with constraints waits
        // until the test driver marks them met, as runWork does.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        database = RoadSurfaceDatabase.getInstance(context)
    }

    @After fun tearDown() {
        dropDatabaseSingleton()
        // Later tests go without the stand-in's proxy.
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
    }

    /**
     * The only test that goes through the UI: it launches MainActivity, taps allow and waits until
     * enrolment has happened.
     */
    @Test fun grantingConsentEnrolsTheInstallationAndAFinishedRideIsValidated() = runBlocking {
        AppSettingsStore(context).completeOnboarding()
        RecordingProfileStore(context).save(RecordingProfile("", "Acme", "M1", MountingType.FIXED_MOTORCYCLE_MOUNT, MountPosition.HANDLEBAR))
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText(context.getString(R.string.upload_consent_allow)).performScrollTo().performClick()
        // Polls for up to 20 s, idling the main looper so the app's work after the tap can
        // proceed.
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); ResearchEnrollmentStore(context).state.value.enrolled }
        assertEquals(ResearchUploadConsentDecision.GRANTED, sharing.consent.value.decision)
        val upload = uploadedRide()
        assertEquals("VALIDATED" to null, upload.state to upload.lastErrorCode)
        assertNotNull(upload.lastAttemptAt)
    }

    @Test fun aStaticCheckIsUploadedAndValidated() = runBlocking {
        enrol()
        // A check row is written straight through its DAO and then queued by its id.
        database.staticSensorCheckDao().insertCheck(StaticSensorCheckEntity("check-1", 1_700_000_000_000, 1_700_000_060_000, 60.0, 60.0, "test device", "0.2.0", 6, "NONE", "NONE", 1.0, "PASS", ""))
        ResearchUploadCoordinator.queueStaticCheck(context, "check-1")
        runWork { workManager.getWorkInfosByTag(ResearchUploadScheduler.TAG).get() }
        ResearchUploadRepository(context).refreshServerStatuses()
        val upload = dao.observeAll().first().single()
        assertEquals(Triple("STATIC_SENSOR_CHECK", "VALIDATED", null), Triple(upload.artifactType, upload.state, upload.lastErrorCode))
    }

    @Test fun aDamagedArtifactEndsRejectedWithItsCode() = runBlocking {
        enrol()
        val queue = File(context.filesDir, "research_upload_queue").apply { mkdirs() }
        val zip = File(queue, "damaged.zip")
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("manifest.json")); it.write("{}".toByteArray()) }
        // The hash is taken over the file's real bytes so that completion passes its SHA check,
        // and validation reaches the entry check.
        val sha256 = ResearchUploadRepository.sha256(zip)
        // A QUEUED row inserted straight through the DAO; resume() below is what schedules its
        // upload work.
        dao.insertIfAbsent(ResearchUploadEntity(UUID.randomUUID().toString(), "RIDE_EXPORT", "ride-x", sha256, zip.path, zip.length(), null, "QUEUED", 0, 1L, null, null, null, null, null))
        ResearchUploadRepository(context).resume()
        runWork { workManager.getWorkInfosByTag(ResearchUploadScheduler.TAG).get() }
        ResearchUploadRepository(context).refreshServerStatuses()
        val upload = dao.findBySha256(sha256)!!
        assertEquals("REJECTED" to "ZIP_MISSING_ENTRY", upload.state to upload.lastErrorCode)
    }

    @Test fun decliningPausesQueuedUploads() = runBlocking {
        enrol()
        val rideId = finishedRide()
        ResearchUploadCoordinator.queueRide(context, rideId)
        sharing.setConsent(ResearchUploadConsentDecision.DECLINED)
        // Declining alone is followed by reconciling, which moves the queued row to PAUSED and
        // cancels its work.
        ResearchUploadRepository(context).reconcileConsentState()
        // The paused row is still returned as schedulable.
        assertEquals(listOf("PAUSED"), dao.findSchedulable().map { it.state })
        assertEquals(listOf(WorkInfo.State.CANCELLED), workManager.getWorkInfosByTag(ResearchUploadScheduler.TAG).get().map { it.state })
    }

    @Test fun aDeletionRequestCompletesWithTheDeletedCountAndDeclinesConsent() = runBlocking {
        enrol()
        uploadedRide()
        researchDataDeletion(context).request()
        // The deletion runs as unique work under this name, not under the upload tag.
        runWork { workManager.getWorkInfosForUniqueWork("research-installation-data-deletion").get() }
        val deletion = ResearchDeletionStore(context).load()
        assertEquals(Triple(ResearchDeletionStatus.COMPLETED, 1, false), Triple(deletion.status, deletion.deletedUploadCount, deletion.open))
        assertEquals(ResearchUploadConsentDecision.DECLINED, sharing.consent.value.decision)
        assertNull(ResearchEnrollmentStore(context).installationToken())
    }

    /**
     * Each deletion is built with one step that throws ResearchApiException with the given code
     * and transient flag; its other steps do nothing.
     */
    @Test fun aFailedDeletionStaysOpenForRetryOnlyWhenTheFailureIsTransient() = runBlocking {
        val store = ResearchDeletionStore(context)
        fun failing(code: String, transient: Boolean) =
            ResearchDataDeletion(store, { "inst_1" }, { "tok_1" }, {}, {}, {}, { throw ResearchApiException(code, transient = transient) }, {})
        failing("NETWORK_IO", true).request()
        // A transient failure makes continueDeletion return true, and the stored state keeps an
        // automatic retry along with the code.
        assertEquals(true, failing("NETWORK_IO", true).continueDeletion())
        assertEquals(true to "NETWORK_IO", ResearchDeletionStore(context).load().let { it.automaticRetry to it.errorCode })
        // A non-transient failure returns false and leaves the deletion no longer open.
        assertEquals(false, failing("INSTALLATION_NOT_FOUND", false).continueDeletion())
        assertEquals(false to "INSTALLATION_NOT_FOUND", ResearchDeletionStore(context).load().let { it.open to it.errorCode })
    }

    @Test fun aRefusedTokenShowsAsItsErrorCode() = runBlocking {
        sharing.setConsent(ResearchUploadConsentDecision.GRANTED)
        ResearchEnrollmentStore(context).save(EnrollmentResult("inst_unknown", "tok_unknown"))
        val upload = uploadedRide()
        // A refused token ends as FAILED with the server's code, not as REJECTED.
        assertEquals("FAILED" to "INVALID_TOKEN", upload.state to upload.lastErrorCode)
    }

    private fun enrol() {
        sharing.setConsent(ResearchUploadConsentDecision.GRANTED)
        ResearchEnrollmentStore(context).save(ResearchUploadApi().registerTesterInstallation("0.2.0", "test device"))
    }

    /** A finished ride written through the DAOs, as the recorder leaves it. */
    private suspend fun finishedRide(): String {
        val id = UUID.randomUUID().toString()
        database.rideDao().insert(RideEntity(id, 1_700_000_000_000, 1_000_000_000, 1_700_000_060_000, 61_000_000_000, "COMPLETED", "USER", "0.2.0", RoadSurfaceDatabase.CAPTURE_SCHEMA_VERSION))
        // Three samples of sensor type 1, spaced 10 ms apart.
        database.sensorSampleDao().insertAll((1..3).map { SensorSampleEntity(rideId = id, sensorType = 1, eventTimestampNanos = it * 10_000_000L, valueCount = 3, value0 = 0.1f, value1 = 0.2f, value2 = 9.8f, value3 = null, value4 = null, accuracy = 3) })
        // Two location fixes, 1 s apart.
        database.locationSampleDao().insertAll((1..2).map { LocationSampleEntity(rideId = id, latitude = 52.5 + it * 1e-4, longitude = 13.4, speedMetersPerSecond = 5f, speedAccuracyMetersPerSecond = 1f, horizontalAccuracyMeters = 4f, epochTimeMillis = 1_700_000_000_000 + it * 1000L, elapsedRealtimeNanos = 1_000_000_000L * (it + 1), elapsedRealtimeUncertaintyNanos = null, provider = "gps", isMock = false) })
        return id
    }

    /** Queues a finished ride as the recorder does, runs its upload and refreshes the server's statuses. */
    private suspend fun uploadedRide(): ResearchUploadEntity {
        val rideId = finishedRide()
        ResearchUploadCoordinator.queueRide(context, rideId)
        runWork { workManager.getWorkInfosByTag(ResearchUploadScheduler.TAG).get() }
        // A failing refresh, as with a refused token, is ignored so the row keeps the state the
        // upload left it in.
        runCatching { ResearchUploadRepository(context).refreshServerStatuses() }
        // Exactly one row must belong to this ride.
        return dao.observeAll().first().single { it.sourceEntityId == rideId }
    }

    /** Meets the constraints of the enqueued work and waits until it has finished. */
    private fun runWork(infos: () -> List<WorkInfo>) {
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // Only ENQUEUED work is given its constraints; the driver addresses each work item by its
        // id.
        infos().filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
        val deadline = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s of real time, idling the main looper. On timeout it returns without
        // failing, so the later assertions report what went wrong.
        while (infos().any { !it.state.isFinished } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
