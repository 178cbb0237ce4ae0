/*
 * Runs one ride recording as a foreground Android service. A start intent promotes the service to
 * the foreground. A coroutine then recovers earlier rides, inserts the ride row and sensor
 * metadata, creates a RideDataWriter and registers motion and location sources. Their callbacks
 * feed the writer, the health monitor, the gap detector and RideSessionStore. A stop intent or any
 * failure sets one shared finishing flag, stops the sources, flushes the writer, saves
 * diagnostics, finalizes the ride row and queues it for upload, then the service stops itself.
 * Diagnostic events are inserted on an IO scope and tracked, so teardown can wait for them before
 * stopping.
 */
package de.pridavio.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import de.pridavio.MainActivity
import de.pridavio.R
import de.pridavio.data.local.RoadSurfaceDatabase
import de.pridavio.data.local.createRecordingRide
import de.pridavio.data.local.entity.RideDiagnosticsEntity
import de.pridavio.data.local.entity.RideSensorMetadataEntity
import de.pridavio.data.local.entity.SensorDeliveryDiagnosticEntity
import de.pridavio.data.recording.RideDataWriter
import de.pridavio.data.recording.RideRecovery
import de.pridavio.data.recording.WriterResult
import de.pridavio.diagnostics.CaptureHealthMonitor
import de.pridavio.diagnostics.DeviceDiagnostics
import de.pridavio.diagnostics.MeasurementQualityEvaluator
import de.pridavio.diagnostics.SensorCallbackSnapshot
import de.pridavio.diagnostics.SensorDeliveryGapDetector
import de.pridavio.diagnostics.SensorDeliverySignal
import de.pridavio.diagnostics.ThermalStatus
import de.pridavio.location.FusedLocationDataSource
import de.pridavio.profile.RecordingProfileStore
import de.pridavio.profile.UNKNOWN_CONTEXT_VALUE
import de.pridavio.ride.RideSessionStore
import de.pridavio.ride.RideState
import de.pridavio.sensor.AndroidSensorDataSource
import de.pridavio.sensor.MotionSensor
import de.pridavio.upload.ResearchUploadCoordinator
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Recording is driven only by start commands; onBind returns null, so nothing binds to this
 * service.
 */
class RideRecordingService : Service() {
    companion object {
        const val ACTION_START = "de.pridavio.action.START_RIDE"
        const val ACTION_STOP = "de.pridavio.action.STOP_RIDE"

        private const val CHANNEL_ID = "active_ride_recording"
        private const val NOTIFICATION_ID = 1001
        /**
         * This is the minimum spacing between readings forwarded to the UI for one sensor,
         * measured in sensor event time. 100_000_000 ns is 100 ms, so a sensor delivering at 200
         * Hz reaches RideSessionStore about ten times per second, while the writer still gets
         * every reading.
         */
        private const val UI_SENSOR_INTERVAL_NANOS = 100_000_000L

        /**
         * Uses startForegroundService, so the system expects startForeground to be called soon
         * after. startRide does that first through promoteToForeground, before any database or
         * sensor work.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(
                    context,
                    RideRecordingService::class.java,
                ).setAction(ACTION_START),
            )
        }

        /**
         * Sends ACTION_STOP as an ordinary start request; onStartCommand routes it to stopRide.
         */
        fun stop(context: Context) {
            context.startService(
                Intent(
                    context,
                    RideRecordingService::class.java,
                ).setAction(ACTION_STOP),
            )
        }
    }

    private lateinit var sensorDataSource: AndroidSensorDataSource
    private lateinit var locationDataSource: FusedLocationDataSource
    private lateinit var database: RoadSurfaceDatabase
    private lateinit var gapDetector: SensorDeliveryGapDetector
    private var writer: RideDataWriter? = null
    /**
     * Set from the session ID early in startPersistentRide. recordDiagnostic and
     * persistDiagnostics return without writing while it is null, so events before that point are
     * dropped.
     */
    private var persistentRideId: String? = null
    private var rideStartedElapsedNanos = 0L
    /**
     * Becomes true only after the ride row is inserted. finalizePersistentRide, stopSources and
     * onDestroy check it so they never refer to a row that does not exist.
     */
    private var rideRowCreated = false
    /**
     * Makes stopSources run once, even though stopRide, failRideAsync and onDestroy can all call
     * it.
     */
    private var sourcesStopped = false
    /**
     * Set only after a successful COMPLETED finalization. It tells onDestroy not to mark an
     * already finished ride as failed.
     */
    private var stoppingNormally = false
    /**
     * The start sequence, stop and failure teardown, and the health loop all run here on the main
     * thread. onDestroy cancels this scope.
     */
    private val serviceScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate,
    )
    /**
     * Diagnostic inserts run here, off the main thread. Because of the SupervisorJob, one failing
     * insert does not cancel the others.
     */
    private val diagnosticScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO,
    )
    private var startJob: Job? = null
    /**
     * A concurrent set, because jobs are added by the caller of recordDiagnostic and removed by
     * completion handlers that run on IO threads.
     */
    private val pendingDiagnosticJobs =
        ConcurrentHashMap.newKeySet<Job>()
    /**
     * Single teardown gate: whichever of stopRide or failRideAsync wins compareAndSet performs the
     * teardown. startPersistentRide and monitorHealth poll it so they end early.
     */
    private val finishing = AtomicBoolean(false)
    /**
     * Keyed by sensor. A missing entry counts as 0, so the first reading of each sensor is
     * forwarded.
     */
    private val lastUiSensorUpdateNanos =
        mutableMapOf<MotionSensor, Long>()
    private val healthMonitor = CaptureHealthMonitor()
    /**
     * Both thermal fields are overwritten with the start reading once the ride begins;
     * monitorHealth only raises the maximum.
     */
    private var startThermalStatus = ThermalStatus.UNKNOWN
    private var maximumThermalStatus = ThermalStatus.UNKNOWN
    /**
     * Long.MAX_VALUE means no storage reading has been taken yet; every reading lowers it through
     * minOf.
     */
    private var minimumFreeStorageBytes = Long.MAX_VALUE
    private var contextComplete = false
    private var lastLocationCallbackElapsedNanos: Long? = null
    /**
     * Copied into every diagnostic event, so each stored event shows which phase the service was
     * in.
     */
    private var serviceState = "CREATED"
    /**
     * Random for each service instance and written into event details, so the events of one
     * instance can be grouped.
     */
    private val listenerSession = UUID.randomUUID().toString()
    private var serviceStartCommandElapsedNanos: Long? = null
    /**
     * Captured at construction and recorded later as SERVICE_ON_CREATE, once a ride ID exists to
     * attach it to.
     */
    private val serviceCreatedElapsedNanos =
        SystemClock.elapsedRealtimeNanos()

    override fun onCreate() {
        super.onCreate()
        sensorDataSource = AndroidSensorDataSource(applicationContext)
        locationDataSource =
            FusedLocationDataSource(applicationContext)
        // Sensor and location sources and the database are created per service instance; the
        // notification channel is created here, before promoteToForeground can need it.
        database = RoadSurfaceDatabase.getInstance(applicationContext)
        // Only sensors that the inventory reports as available are tracked for delivery gaps, so
        // missing hardware never counts as a gap.
        gapDetector = SensorDeliveryGapDetector(
            sensorDataSource.inventory
                .filter { availability -> availability.isAvailable }
                .map { availability -> availability.sensor }
                .toSet(),
        )
        RideSessionStore.initializeInventory(
            sensorDataSource.inventory,
        )
        createNotificationChannel()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // The timestamp is taken before dispatch so the SERVICE_ON_START_COMMAND event keeps the
        // real arrival time.
        serviceState = "START_COMMAND"
        serviceStartCommandElapsedNanos =
            SystemClock.elapsedRealtimeNanos()
        when (intent?.action) {
            ACTION_START -> startRide()
            // An intent with no known action, including a null intent, stops the service only for
            // this startId.
            ACTION_STOP -> stopRide()
            else -> stopSelf(startId)
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it, so a ride
        // never resumes on its own.
        return START_NOT_STICKY
    }

    private fun startRide() {
        // Precondition: the UI must already have put the session into Starting. Any other state
        // means there is no ride to start, so the service stops itself.
        if (RideSessionStore.snapshot.value.rideState !is RideState.Starting) {
            stopSelf()
            return
        }
        try {
            // Foreground promotion happens synchronously, before the coroutine launches. If it
            // throws, the ride fails through failRideAsync instead of crashing the service.
            promoteToForeground()
            // The job is kept so stopRide can wait for the start sequence to settle before it
            // flushes the writer.
            startJob = serviceScope.launch {
                startPersistentRide()
            }
        } catch (exception: RuntimeException) {
            failRideAsync(
                exception.message
                    ?: "Foreground ride service could not be started.",
            )
        }
    }

    /**
     * The order matters: recovery, then the ride row, metadata and writer, then sources, then the
     * Recording state. finishing is checked between the long steps so a stop that arrives
     * mid-start ends the sequence quietly. Any exception, including a failed check or error,
     * becomes a failRideAsync call with its message.
     */
    private suspend fun startPersistentRide() {
        try {
            // Earlier rides are recovered before this ride's row exists, so the new ride is not
            // treated as one to recover.
            RideRecovery.recoverOnce(applicationContext)
            if (finishing.get()) return
            val rideId = RideSessionStore.snapshot.value.sessionId
                ?: error("Temporary ride session ID is missing.")
            persistentRideId = rideId
            val recordingProfile =
                RecordingProfileStore(applicationContext).load()
            // check throws IllegalStateException with this message; the catch below turns it into
            // a failed ride.
            check(recordingProfile.isComplete) {
                "RECORDING_PROFILE_INCOMPLETE: A complete recording " +
                    "context is required before starting a Ride."
            }
            val recordingContext = recordingProfile.snapshot()
            // Becomes true only when all four context values are non-blank and differ from
            // UNKNOWN_CONTEXT_VALUE. It feeds the quality evaluation in persistDiagnostics.
            contextComplete =
                listOf(
                    recordingContext.motorcycleManufacturer,
                    recordingContext.motorcycleModel,
                    recordingContext.mountingType,
                    recordingContext.mountPosition,
                ).all { value ->
                    value != UNKNOWN_CONTEXT_VALUE && value.isNotBlank()
                }
            startThermalStatus =
                DeviceDiagnostics.thermal(applicationContext)
            maximumThermalStatus = startThermalStatus
            // This one start timestamp is written to the ride row, passed to markRecording and
            // used for the ride duration at the end.
            rideStartedElapsedNanos =
                SystemClock.elapsedRealtimeNanos()
            database.rideDao().insert(
                createRecordingRide(
                    id = rideId,
                    startedAtEpochMillis = System.currentTimeMillis(),
                    startedElapsedRealtimeNanos =
                        rideStartedElapsedNanos,
                    appVersion = packageManager.getPackageInfo(
                        packageName,
                        0,
                    ).versionName ?: "unknown",
                    context = recordingContext,
                ),
            )
            // Set only after the insert succeeds; a failure above leaves it false, so finalization
            // is skipped.
            rideRowCreated = true
            // These events happened before the ride had an ID, so they are recorded now with their
            // original timestamps.
            recordDiagnostic(
                eventType = "SERVICE_ON_CREATE",
                eventElapsedNanos = serviceCreatedElapsedNanos,
                detail = "listenerSession=$listenerSession",
            )
            recordDiagnostic(
                eventType = "SERVICE_ON_START_COMMAND",
                eventElapsedNanos =
                    serviceStartCommandElapsedNanos
                        ?: SystemClock.elapsedRealtimeNanos(),
                detail = "action=$ACTION_START;listenerSession=" +
                    listenerSession,
            )
            database.rideSensorMetadataDao().insertAll(
                sensorDataSource.hardwareInventory.map { sensor ->
                    RideSensorMetadataEntity(
                        rideId = rideId,
                        sensorType = sensor.sensorType,
                        name = sensor.name,
                        vendor = sensor.vendor,
                        version = sensor.version,
                        resolution = sensor.resolution,
                        maximumRange = sensor.maximumRange,
                        minimumDelayMicroseconds =
                            sensor.minimumDelayMicroseconds,
                        maximumDelayMicroseconds =
                            sensor.maximumDelayMicroseconds,
                        reportingMode = sensor.reportingMode,
                        fifoReservedEventCount =
                            sensor.fifoReservedEventCount,
                        fifoMaximumEventCount =
                            sensor.fifoMaximumEventCount,
                        wakeUpSensor = sensor.wakeUpSensor,
                    )
                },
            )
            if (finishing.get()) return
            // Counts pushed into RideSessionStore here are what recordDiagnostic and monitorHealth
            // later read. A fatal writer error turns into a ride failure that names its type.
            writer = RideDataWriter(
                rideId = rideId,
                database = database,
                onCountsUpdated = { counts ->
                    RideSessionStore.updateWriterCounts(counts)
                },
                onFatalError = { failure ->
                    failRideAsync(
                        "${failure.type}: ${failure.message}",
                    )
                },
            )
            if (finishing.get()) return
            // The gap detector starts before sensors register, so the first callbacks already have
            // a baseline.
            gapDetector.start()
            serviceState = "REGISTERING_SENSORS"
            recordDiagnostic(
                eventType = "RECORDING_START",
                eventElapsedNanos =
                    SystemClock.elapsedRealtimeNanos(),
                detail = "listenerSession=$listenerSession",
            )
            // Each registration attempt, successful or not, becomes one diagnostic event with the
            // sampling settings used.
            val sensorsStarted = sensorDataSource.start(
                onRegistration = { result ->
                    recordDiagnostic(
                        eventType = if (result.successful) {
                            "SENSOR_REGISTRATION_SUCCEEDED"
                        } else {
                            "SENSOR_REGISTRATION_FAILED"
                        },
                        eventElapsedNanos =
                            result.attemptedAtElapsedRealtimeNanos,
                        sensorType = result.sensor.androidType,
                        detail =
                            "samplingPeriodUs=${AndroidSensorDataSource.SAMPLING_PERIOD_US};" +
                                "maxReportLatencyUs=0;listenerSession=" +
                                listenerSession,
                    )
                },
                onReading = { reading ->
                    val callbackElapsed =
                        SystemClock.elapsedRealtimeNanos()
                    val recoveredSignal =
                        gapDetector.onCallback(
                            sensor = reading.sensor,
                            callbackElapsedNanos = callbackElapsed,
                            sensorEventTimestampNanos =
                                reading.eventTimestampNanos,
                        )
                    writer?.recordSensor(reading)
                    healthMonitor.onSensor(reading)
                    recoveredSignal?.let { signal ->
                        recordSensorResume(signal)
                    }
                    // Forward readings to the UI at most once per interval per sensor.
                    val sensor = reading.sensor
                    val lastUiUpdate = lastUiSensorUpdateNanos[sensor] ?: 0L
                    if (
                        reading.eventTimestampNanos -
                        lastUiUpdate >= UI_SENSOR_INTERVAL_NANOS
                    ) {
                        lastUiSensorUpdateNanos[sensor] =
                            reading.eventTimestampNanos
                        RideSessionStore.onSensorReading(reading)
                    }
                },
            )
            val locationStarted = locationDataSource.start(
                { reading ->
                    lastLocationCallbackElapsedNanos =
                        SystemClock.elapsedRealtimeNanos()
                    writer?.recordLocation(reading)
                    healthMonitor.onLocation(reading)
                    RideSessionStore.onLocationReading(reading)
                },
                ::failRideAsync,
            )
            // A failed source throws here, and the catch calls failRideAsync, which also stops
            // whichever source did start.
            if (!sensorsStarted || !locationStarted) {
                error("Sensor or location recording could not be started.")
            }
            // A false result from markRecording is treated as a failed start.
            check(
                RideSessionStore.markRecording(
                    rideStartedElapsedNanos,
                ),
            ) { "Ride entered an invalid start state." }
            serviceState = "RECORDING"
            // The health loop starts only once the ride is actually recording.
            serviceScope.launch { monitorHealth() }
        } catch (exception: Exception) {
            failRideAsync(
                exception.message
                    ?: "Persistent ride could not be started.",
            )
        }
    }

    private fun stopRide() {
        // The store hears about the stop request even when teardown is already running, so the UI
        // shows Stopping either way.
        RideSessionStore.requestStop()
        // Only the first stop or failure proceeds; a repeated stop action does nothing more.
        if (!finishing.compareAndSet(false, true)) return
        serviceState = "STOP_REQUESTED"
        recordDiagnostic(
            eventType = "RECORDING_STOP_REQUESTED",
            eventElapsedNanos =
                SystemClock.elapsedRealtimeNanos(),
        )
        // Sources stop first so no new readings reach the writer while it flushes.
        stopSources("USER_STOP")
        serviceScope.launch {
            // Waits for the start coroutine, so writer is either created or certainly absent
            // before stopAndFlush.
            startJob?.join()
            // A null result means the writer was never created, which ends the ride as FAILED.
            val result = writer?.stopAndFlush()
            persistDiagnostics(result)
            // Diagnostic events from teardown are awaited before the ride row is finalized and
            // queued for upload.
            awaitPendingDiagnostics()
            if (result == null || !result.isSuccessful) {
                val reason = result?.errorMessage
                    ?: "Writer counts are incomplete or writer was unavailable."
                finalizePersistentRide("FAILED", reason)
                RideSessionStore.fail(reason)
            } else {
                finalizePersistentRide(
                    "COMPLETED",
                    "Stopped by user.",
                )
                // Set before markStopped and before the service stops, so onDestroy leaves the
                // store's Stopped state alone.
                stoppingNormally = true
                RideSessionStore.markStopped()
            }
            serviceState = "STOP_FINALIZED"
            recordDiagnostic(
                eventType = "RECORDING_STOP_FINALIZED",
                eventElapsedNanos =
                    SystemClock.elapsedRealtimeNanos(),
                detail = "successful=${result?.isSuccessful == true}",
            )
            // The STOP_FINALIZED event is awaited too, because stopSelf leads to onDestroy.
            awaitPendingDiagnostics()
            finishService()
        }
    }

    /**
     * Callable from writer and location callbacks as well as from the start sequence. The
     * compareAndSet makes the first failure or stop the only one that tears down. Unlike stopRide,
     * it does not wait for startJob.
     */
    internal fun failRideAsync(message: String) {
        if (!finishing.compareAndSet(false, true)) return
        serviceState = "FAILURE_STOP"
        recordDiagnostic(
            eventType = "RECORDING_FAILURE_STOP",
            eventElapsedNanos =
                SystemClock.elapsedRealtimeNanos(),
            detail = message,
        )
        stopSources("FAILURE")
        serviceScope.launch {
            val result = writer?.stopAndFlush()
            persistDiagnostics(result)
            awaitPendingDiagnostics()
            // Example: message "X" with incomplete counts gives "X Received/persisted sample
            // counts differ."
            val reason = buildString {
                append(message)
                if (result != null && !result.counts.isComplete) {
                    append(" Received/persisted sample counts differ.")
                }
            }
            finalizePersistentRide("FAILED", reason)
            RideSessionStore.fail(reason)
            finishService()
        }
    }

    /**
     * Updates the ride row with an end time and status, then queues the ride for research upload.
     * Both COMPLETED and FAILED rides are queued. Nothing happens if the row was never inserted.
     */
    private suspend fun finalizePersistentRide(
        status: String,
        reason: String,
    ) {
        if (!rideRowCreated) return
        val rideId = persistentRideId ?: return
        database.rideDao().finalizeRide(
            rideId = rideId,
            status = status,
            endedAtEpochMillis = System.currentTimeMillis(),
            endedElapsedRealtimeNanos =
                SystemClock.elapsedRealtimeNanos(),
            stopReason = reason,
        )
        withContext(Dispatchers.IO) {
            ResearchUploadCoordinator.queueRide(
                applicationContext,
                rideId,
            )
        }
    }

    /**
     * Runs about once per second on the main thread until finishing is set. Each pass checks for a
     * common sensor gap, samples storage and temperature, and publishes a capture health snapshot
     * to the store.
     */
    private suspend fun monitorHealth() {
        while (!finishing.get()) {
            val sensorGap = gapDetector.check(
                SystemClock.elapsedRealtimeNanos(),
            )
            sensorGap?.let { signal ->
                recordSensorGap(signal)
            }
            val storage = DeviceDiagnostics.storage(applicationContext)
            val thermal = DeviceDiagnostics.thermal(applicationContext)
            // Compared by enum ordinal, so the declaration order of ThermalStatus decides which
            // status counts as hotter.
            if (thermal.ordinal > maximumThermalStatus.ordinal) {
                maximumThermalStatus = thermal
            }
            minimumFreeStorageBytes = minOf(
                minimumFreeStorageBytes,
                storage.availableBytes,
            )
            val snapshot = healthMonitor.snapshot(
                nowNanos = SystemClock.elapsedRealtimeNanos(),
                writerCounts = RideSessionStore.snapshot.value.writerCounts,
                writer = writer?.diagnosticsSnapshot(),
                storage = storage,
                thermal = thermal,
            )
            RideSessionStore.updateCaptureHealth(snapshot)
            delay(1_000L)
        }
    }

    /**
     * Writes a single diagnostics row for the ride, using upsert so a repeated call replaces it.
     * It combines writer statistics, thermal and storage extremes and the evaluated measurement
     * quality.
     */
    private suspend fun persistDiagnostics(
        result: WriterResult?,
    ) {
        val rideId = persistentRideId ?: return
        val thermal = DeviceDiagnostics.thermal(applicationContext)
        val storage = DeviceDiagnostics.storage(applicationContext)
        minimumFreeStorageBytes = minOf(
            minimumFreeStorageBytes,
            storage.availableBytes,
        )
        val instability = healthMonitor.mountingInstability()
        val quality = MeasurementQualityEvaluator.evaluate(
            healthMonitor.finalQualityInputs(
                durationSeconds =
                    ((SystemClock.elapsedRealtimeNanos() -
                        rideStartedElapsedNanos).coerceAtLeast(0L)) /
                        1_000_000_000.0,
                integrityPassed = result?.isSuccessful == true,
                requiredSensorMissing =
                    sensorDataSource.hardwareInventory.size <
                        MotionSensor.entries.size,
                contextComplete = contextComplete,
                writerError = result?.failure != null,
            ),
        )
        // Prefers the final writer result, falls back to a live snapshot, and finally to zeros
        // when there is no writer at all.
        val diagnostics = result?.diagnostics
            ?: writer?.diagnosticsSnapshot()
        database.rideDiagnosticsDao().upsert(
            RideDiagnosticsEntity(
                rideId = rideId,
                measurementQuality = quality.level.name,
                measurementQualityReasonCodes =
                    quality.reasonCodes.joinToString(","),
                mountingInstability = instability.name,
                maxQueueDepth =
                    diagnostics?.maxQueueDepth ?: 0L,
                queueCapacity =
                    diagnostics?.channelCapacity ?: 0,
                sensorBatchesWritten =
                    diagnostics?.sensorBatchesWritten ?: 0L,
                locationBatchesWritten =
                    diagnostics?.locationBatchesWritten ?: 0L,
                largestSensorBatch =
                    diagnostics?.largestSensorBatch ?: 0,
                largestLocationBatch =
                    diagnostics?.largestLocationBatch ?: 0,
                writerErrorType =
                    diagnostics?.failureType?.name,
                startThermalStatus = startThermalStatus.name,
                maximumThermalStatus =
                    maximumThermalStatus.name,
                endThermalStatus = thermal.name,
                minimumFreeStorageBytes =
                    if (minimumFreeStorageBytes == Long.MAX_VALUE) {
                        storage.availableBytes
                    } else {
                        minimumFreeStorageBytes
                    },
            ),
        )
    }

    /**
     * Removes the ongoing notification with the foreground state, then stops the service, which
     * leads to onDestroy.
     */
    private fun finishService() {
        ServiceCompat.stopForeground(
            this,
            ServiceCompat.STOP_FOREGROUND_REMOVE,
        )
        stopSelf()
    }

    /**
     * The UNREGISTERED event is written only when a ride row exists. Clearing the throttle map
     * means a later ride in the same instance forwards its first readings at once.
     */
    private fun stopSources(reason: String) {
        if (sourcesStopped) return
        sourcesStopped = true
        if (rideRowCreated) {
            recordDiagnostic(
                eventType = "SENSORS_UNREGISTERED",
                eventElapsedNanos =
                    SystemClock.elapsedRealtimeNanos(),
                detail = "reason=$reason;listenerSession=" +
                    listenerSession,
            )
        }
        gapDetector.stop()
        sensorDataSource.stop()
        locationDataSource.stop()
        lastUiSensorUpdateNanos.clear()
    }

    private fun promoteToForeground() {
        // From Android Q on, a service that uses location in the foreground must declare the
        // location type; older versions get 0.
        val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else {
            0
        }
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            createNotification(),
            serviceType,
        )
    }

    private fun createNotification(): Notification {
        // Request codes 0 and 1 keep the two PendingIntents distinct. FLAG_IMMUTABLE means the
        // system cannot change their intents.
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or
                PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The notification's stop button sends ACTION_STOP straight to this service, like the stop
        // helper does.
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(
                this,
                RideRecordingService::class.java,
            ).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or
                PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.app_icon)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.ride_notification_text))
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(
                NotificationCompat.PRIORITY_LOW,
            )
            .addAction(
                0,
                getString(R.string.stop_ride),
                stopIntent,
            )
            .build()
    }

    /**
     * Called once in onCreate. Low importance matches the low notification priority, so the
     * ongoing notification stays quiet.
     */
    private fun createNotificationChannel() {
        NotificationChannel(
            CHANNEL_ID,
            getString(R.string.ride_notification_channel),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description =
                getString(R.string.ride_notification_channel_description)
        }.also { channel ->
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(channel)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs after normal teardown and also when the service is destroyed mid-ride. In the mid-ride
     * case the session is marked failed unless a normal stop completed. Cancelling serviceScope
     * ends the health loop and any unfinished stop or failure coroutine.
     */
    override fun onDestroy() {
        serviceState = "DESTROYED"
        if (rideRowCreated) {
            recordDiagnostic(
                eventType = "SERVICE_ON_DESTROY",
                eventElapsedNanos =
                    SystemClock.elapsedRealtimeNanos(),
                detail = "listenerSession=$listenerSession",
            )
        }
        stopSources("SERVICE_ON_DESTROY")
        val state = RideSessionStore.snapshot.value.rideState
        if (
            !stoppingNormally &&
            (
                state is RideState.Starting ||
                    state is RideState.Recording ||
                    state is RideState.Stopping
                )
        ) {
            RideSessionStore.fail(
                "Ride service stopped unexpectedly.",
            )
        }
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Only recorded; removing the task does not stop the recording.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        recordDiagnostic(
            eventType = "SERVICE_TASK_REMOVED",
            eventElapsedNanos =
                SystemClock.elapsedRealtimeNanos(),
            detail = "listenerSession=$listenerSession",
        )
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Records when all tracked sensors have gone quiet, with how long each one has been stale.
     */
    private fun recordSensorGap(signal: SensorDeliverySignal.GapStarted) {
        recordDiagnostic(
            eventType = "COMMON_SENSOR_GAP_STARTED",
            eventElapsedNanos = signal.detectedAtElapsedNanos,
            snapshot = signal.snapshot,
            staleDurations = signal.staleDurationsNanos,
            detail = "commonGapStartedAtElapsedNanos=" +
                signal.commonGapStartedAtElapsedNanos,
        )
    }

    /**
     * Records the first callback after a common gap and the gap length observed.
     */
    private fun recordSensorResume(signal: SensorDeliverySignal.Resumed) {
        recordDiagnostic(
            eventType = "COMMON_SENSOR_GAP_RESUMED",
            eventElapsedNanos = signal.resumedAtElapsedNanos,
            sensorType = signal.firstSensor.androidType,
            sensorEventTimestampNanos =
                signal.firstSensorEventTimestampNanos,
            observedGapDurationNanos =
                signal.observedGapDurationNanos,
            snapshot = signal.snapshotBeforeResume,
        )
    }

    /**
     * Every value is captured on the caller's thread at call time, including the default gap
     * detector snapshot, writer counts, states and queue depth. That way the stored event reflects
     * the moment it happened, even though the insert runs later on IO. Nothing is recorded without
     * a ride ID. Insert errors are only logged, so diagnostics never break the recording.
     */
    private fun recordDiagnostic(
        eventType: String,
        eventElapsedNanos: Long,
        sensorType: Int? = null,
        sensorEventTimestampNanos: Long? = null,
        observedGapDurationNanos: Long? = null,
        snapshot: SensorCallbackSnapshot =
            gapDetector.snapshot(),
        staleDurations: Map<MotionSensor, Long> = emptyMap(),
        detail: String? = null,
    ) {
        val rideId = persistentRideId ?: return
        val counts = RideSessionStore.snapshot.value.writerCounts
        val monotonicNanos = SystemClock.elapsedRealtimeNanos()
        val callbacksText = snapshot.counts.toStableString()
        val lastCallbacksText =
            snapshot.lastCallbackElapsedNanos.toStableString()
        val staleDurationsText = staleDurations.toStableString()
        val rideState = RideSessionStore.snapshot.value
            .rideState::class.simpleName ?: "UNKNOWN"
        // A local copy, so later state changes do not leak into this event.
        val serviceState = serviceState
        val writerQueueDepth =
            writer?.diagnosticsSnapshot()?.currentQueueDepth ?: 0L
        // Null until the first location callback; clamped so the age is never negative.
        val locationCallbackAge =
            lastLocationCallbackElapsedNanos
                ?.let { lastCallback ->
                    (monotonicNanos - lastCallback).coerceAtLeast(0L)
                }
        // Started lazily so the job is tracked before it can complete.
        val diagnosticJob = diagnosticScope.launch(start = CoroutineStart.LAZY) {
            try {
                val powerManager =
                    getSystemService(PowerManager::class.java)
                database.sensorDeliveryDiagnosticDao().insert(
                    SensorDeliveryDiagnosticEntity(
                        rideId = rideId,
                        eventType = eventType,
                        eventElapsedRealtimeNanos =
                            eventElapsedNanos,
                        sensorType = sensorType,
                        sensorEventTimestampNanos =
                            sensorEventTimestampNanos,
                        observedGapDurationNanos =
                            observedGapDurationNanos,
                        callbackTotalCount = snapshot.totalCount,
                        callbackCounts = callbacksText,
                        lastCallbackElapsedNanos = lastCallbacksText,
                        staleDurationsNanos = staleDurationsText,
                        rideState = rideState,
                        serviceState = serviceState,
                        writerQueueDepth = writerQueueDepth,
                        writerReceivedSensorCount =
                            counts.receivedSensorSamples,
                        writerPersistedSensorCount =
                            counts.persistedSensorSamples,
                        writerReceivedLocationCount =
                            counts.receivedLocationSamples,
                        writerPersistedLocationCount =
                            counts.persistedLocationSamples,
                        lastLocationCallbackAgeNanos =
                            locationCallbackAge,
                        screenInteractive =
                            powerManager.isInteractive,
                        powerSaveMode =
                            powerManager.isPowerSaveMode,
                        thermalStatus =
                            DeviceDiagnostics.thermal(applicationContext).name,
                        detail = detail,
                    ),
                )
            } catch (exception: Exception) {
                Log.e(
                    "SensorDeliveryDiagnostic",
                    "Diagnostic event $eventType could not be " +
                        "persisted.",
                    exception,
                )
            }
        }
        // The job is registered and its removal handler attached before it starts, so removal
        // cannot run before the job is added.
        pendingDiagnosticJobs += diagnosticJob
        diagnosticJob.invokeOnCompletion {
            pendingDiagnosticJobs -= diagnosticJob
        }
        diagnosticJob.start()
    }

    /**
     * Works on a copy, because completion handlers remove entries while the loop joins. Jobs added
     * after the copy is taken are not awaited.
     */
    private suspend fun awaitPendingDiagnostics() {
        pendingDiagnosticJobs.toList().forEach { job ->
            job.join()
        }
    }

    /**
     * Sorting by Android sensor type gives the same text for the same map. For example, {4:7,
     * 1:12} becomes "1:12,4:7".
     */
    private fun Map<MotionSensor, Long>.toStableString(): String =
        entries
            .sortedBy { entry -> entry.key.androidType }
            .joinToString(",") { entry ->
                "${entry.key.androidType}:${entry.value}"
            }
}
