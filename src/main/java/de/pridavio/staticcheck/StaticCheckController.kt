/*
 * Runs a timed static sensor check in a coroutine. Sensors are registered during a preparation
 * countdown, readings are buffered per sensor during the measurement window, and the result is
 * then analysed, stored and queued for upload. Progress is published through a state flow that
 * passes through PREPARING, MEASURING and ANALYZING and ends in COMPLETED, CANCELLED or FAILED. A
 * start call is ignored while a run is active; cancel stops the run, and reset returns a finished
 * state to the default.
 */
package de.pridavio.staticcheck

import android.content.Context
import android.os.Build
import de.pridavio.data.local.RoadSurfaceDatabase
import de.pridavio.diagnostics.DeviceDiagnostics
import de.pridavio.sensor.AndroidSensorDataSource
import de.pridavio.sensor.MotionSensor
import de.pridavio.sensor.SensorReading
import de.pridavio.upload.ResearchUploadCoordinator
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StaticCheckController(
    private val context: Context,
    private val scope: CoroutineScope,
    private val store: StaticCheckStore = StaticCheckStore(RoadSurfaceDatabase.getInstance(context)),
    private val sensorSource: AndroidSensorDataSource = AndroidSensorDataSource(context),
    private val canStart: () -> Boolean = { true },
    private val preparationSeconds: Int = PREPARATION_SECONDS,
    private val measurementSeconds: Int = MEASUREMENT_SECONDS
) {
    private val mutableProgress = MutableStateFlow(StaticCheckProgress())
    val progress: StateFlow<StaticCheckProgress> = mutableProgress.asStateFlow()
    private var job: Job? = null

    fun start() {
        // Checks both the job and the published state, so a repeated start during a run does
        // nothing.
        if (job?.isActive == true || mutableProgress.value.state in ACTIVE_STATES) return
        // canStart is consulted only here; a false result publishes FAILED without launching any
        // job.
        if (!canStart()) {
            mutableProgress.value = StaticCheckProgress(state = StaticCheckState.FAILED, message = "Stop the active ride before a static check.")
            return
        }
        job = scope.launch {
            // One buffer per MotionSensor entry, keyed the same way the callback looks it up.
            val readings = MotionSensor.entries.associateWith { mutableListOf<SensorReading>() }
            // The callback appends only while this flag is true, so samples arriving during
            // preparation are dropped.
            var collecting = false
            try {
                mutableProgress.value = StaticCheckProgress(state = StaticCheckState.PREPARING, secondsRemaining = preparationSeconds)
                val started = sensorSource.start { reading ->
                    if (collecting) readings.getValue(reading.sensor).add(reading)
                }
                check(started) { "No supported motion sensor could be registered." }
                countDown(StaticCheckState.PREPARING, preparationSeconds)
                // Clears anything appended before collecting was set, so the analysed data covers
                // only the measurement window.
                readings.values.forEach { it.clear() }
                val thermalBefore = DeviceDiagnostics.thermal(context).name
                // The start time is taken just before collecting begins and the completion time
                // when analysis begins, so a 60-second measurement gives roughly 60 000 ms between
                // them plus scheduling delay.
                val startedAt = System.currentTimeMillis()
                collecting = true
                countDown(StaticCheckState.MEASURING, measurementSeconds)
                collecting = false
                // Stops the sensors before the buffers are copied for analysis.
                sensorSource.stop()
                mutableProgress.value = StaticCheckProgress(state = StaticCheckState.ANALYZING)
                val analysisStartedAt = System.currentTimeMillis()
                // Each buffer is copied with toList, and the thermal status is sampled both before
                // and after the measurement.
                val analysis = StaticSensorAnalyzer.analyze(
                    id = UUID.randomUUID().toString(),
                    startedAtEpochMillis = startedAt,
                    completedAtEpochMillis = analysisStartedAt,
                    requestedDurationSeconds = measurementSeconds.toDouble(),
                    readings = readings.mapValues { it.value.toList() },
                    inventory = sensorSource.inventory,
                    hardware = sensorSource.hardwareInventory,
                    deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
                    appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "UNKNOWN",
                    RoadSurfaceDatabase.CAPTURE_SCHEMA_VERSION,
                    startThermalStatus = thermalBefore,
                    endThermalStatus = DeviceDiagnostics.thermal(context).name
                )
                // The result is saved before it is queued, so the upload queue receives the id of
                // a stored result.
                store.save(analysis)
                ResearchUploadCoordinator.queueStaticCheck(context.applicationContext, analysis.id)
                mutableProgress.value = StaticCheckProgress(StaticCheckState.COMPLETED, resultId = analysis.id, message = analysis.classification.name)
            } catch (_: CancellationException) {
                collecting = false
                sensorSource.stop()
                mutableProgress.value = StaticCheckProgress(state = StaticCheckState.CANCELLED, message = "TEST_CANCELLED: no partial result was stored.")
            } catch (error: Exception) {
                collecting = false
                sensorSource.stop()
                mutableProgress.value = StaticCheckProgress(state = StaticCheckState.FAILED, message = error.message ?: "Static check failed.")
            }
        }
    }

    fun cancel() {
        // The run sees the cancellation at its next suspension point, such as the delay in
        // countDown, and reaches the cancellation handler.
        job?.takeIf { it.isActive }?.cancel()
    }

    fun reset() {
        // Ignored while a run is active, so the state of a check in progress cannot be replaced.
        if (job?.isActive == true) return
        mutableProgress.value = StaticCheckProgress()
    }

    // Publishes the remaining seconds once per second, so a value of 5 emits 5, 4, 3, 2 and 1 over
    // about five seconds. A value of zero or less emits nothing and returns at once.
    private suspend fun countDown(state: StaticCheckState, seconds: Int) {
        for (remaining in seconds downTo 1) {
            mutableProgress.value = StaticCheckProgress(state = state, secondsRemaining = remaining)
            delay(1_000)
        }
    }

    companion object {
        const val PREPARATION_SECONDS = 5
        const val MEASUREMENT_SECONDS = 60
        /**
         * The states in which start treats a check as still running.
         */
        private val ACTIVE_STATES = setOf(StaticCheckState.PREPARING, StaticCheckState.MEASURING, StaticCheckState.ANALYZING)
    }
}
