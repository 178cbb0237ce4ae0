/*
 * Runs a timed preflight check and scores how ready the device is to record. It starts the motion
 * sensor and fused location sources, stores each sensor reading in a list for its sensor and keeps
 * the latest location fix. It then counts down once per second through onState and turns what it
 * collected into a PreflightResult. The shared fields hold at most one check: start refuses while
 * a job is held, and either cancel or the coroutine's finally block stops both sources and clears
 * the fields so that a new start can proceed.
 */
package de.pridavio.diagnostics

import android.content.Context
import android.os.SystemClock
import de.pridavio.location.FusedLocationDataSource
import de.pridavio.location.LocationReading
import de.pridavio.profile.RecordingProfile
import de.pridavio.sensor.AndroidSensorDataSource
import de.pridavio.sensor.MotionSensor
import de.pridavio.sensor.SensorAvailability
import de.pridavio.sensor.SensorReading
import kotlin.math.acos
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MeasurementPreflightChecker(
    context: Context,
    private val scope: CoroutineScope,
    private val durationMillis: Long = 10_000L,
) {
    private val appContext = context.applicationContext
    private var job: Job? = null
    private var sensorSource: AndroidSensorDataSource? = null
    private var locationSource: FusedLocationDataSource? = null

    fun start(profile: RecordingProfile, onState: (PreflightState) -> Unit): Boolean {
        // The job stays non-null until cleanup clears it, so a second start while a check runs
        // returns false and leaves the live sources untouched.
        if (job != null) return false
        val source = AndroidSensorDataSource(appContext)
        sensorSource = source
        locationSource = FusedLocationDataSource(appContext)
        // Every MotionSensor entry gets an empty list up front, so the getValue calls here and in
        // buildResult never miss a key, even for a sensor that delivers nothing.
        val sensorSamples = MotionSensor.entries.associateWithTo(mutableMapOf<MotionSensor, MutableList<SensorReading>>()) { mutableListOf() }
        var location: LocationReading? = null
        val startedAtNanos = SystemClock.elapsedRealtimeNanos()
        source.start { sensorSamples.getValue(it.sensor) += it }
        // Each fix replaces the previous one, so the result sees only the last fix received.
        locationSource?.start({ location = it }, {})

        job = scope.launch {
            try {
                // This uses whole seconds and drops any remainder: the default 10_000 ms emits
                // Running(10) down to Running(1), and a duration under 1000 ms emits no Running
                // state and completes at once.
                for (remaining in (durationMillis / 1000L).toInt() downTo 1) {
                    onState(PreflightState.Running(remaining))
                    delay(1_000)
                }
                // Rates use the elapsed time actually measured rather than the nominal duration,
                // so overshoot from the delays is counted too.
                val measuredDuration = (SystemClock.elapsedRealtimeNanos() - startedAtNanos) / 1_000_000_000.0
                onState(PreflightState.Complete(buildResult(source.inventory, sensorSamples, location, profile, measuredDuration)))
            } finally {
                // Stops the sources on normal completion, cancellation or an exception, unless a
                // cancel already did and a newer check owns the sources now.
                if (sensorSource === source) cleanup()
            }
        }
        return true
    }

    /**
     * Reports Cancelled even when nothing was running. The later finally block leaves the sources
     * alone, as they are already stopped or belong to a newer check.
     */
    fun cancel(onState: (PreflightState) -> Unit = {}) {
        job?.cancel()
        cleanup()
        onState(PreflightState.Cancelled)
    }

    /**
     * Clearing job is what lets start accept a new check.
     */
    private fun cleanup() {
        sensorSource?.stop()
        locationSource?.stop()
        sensorSource = null
        locationSource = null
        job = null
    }

    private fun buildResult(
        inventory: List<SensorAvailability>,
        samples: Map<MotionSensor, List<SensorReading>>,
        location: LocationReading?,
        profile: RecordingProfile,
        durationSeconds: Double,
    ): PreflightResult {
        val sensors = inventory.map { availability ->
            val readings = samples.getValue(availability.sensor)
            // Readings without an interval are skipped, and sorting serves both the median and the
            // maximum below.
            val intervals = readings.mapNotNull { it.intervalNanos }.sorted()
            // The floor avoids dividing by zero; for example, 500 readings over 10.2 s give about
            // 49 per second.
            val rate = readings.size / durationSeconds.coerceAtLeast(0.001)
            // The median is the upper-middle element in milliseconds (index 2 of 4 intervals), and
            // a rollback is flagged when any interval is zero or negative.
            PreflightSensorResult(
                availability.sensor,
                availability.isAvailable,
                readings.size,
                rate,
                intervals.takeIf { it.isNotEmpty() }?.get(intervals.size / 2)?.let { it / 1_000_000.0 },
                intervals.maxOrNull()?.let { it / 1_000_000.0 },
                intervals.any { it <= 0L },
            )
        }
        val gravity = samples.getValue(MotionSensor.GRAVITY)
        // 95th percentile of the angle between consecutive gravity vectors
        val mountingP95 = angularChanges(gravity).sorted().takeIf { it.isNotEmpty() }?.let { sorted ->
            sorted[((sorted.size - 1) * 0.95).toInt()]
        }
        // The P95 index is (size - 1) * 0.95, truncated, so 101 angles pick index 95. Above 15
        // degrees is HIGH, above 5 is MODERATE, and no valid pair of gravity readings gives
        // UNKNOWN.
        val instability = when {
            mountingP95 == null -> MountingInstability.UNKNOWN
            mountingP95 > 15.0 -> MountingInstability.HIGH
            mountingP95 > 5.0 -> MountingInstability.MODERATE
            else -> MountingInstability.LOW
        }
        val storage = DeviceDiagnostics.storage(appContext)
        val warnings = buildList {
            sensors.filter { !it.available || it.eventCount == 0 }.forEach { add("${it.sensor.name}_UNAVAILABLE_OR_SILENT") }
            if (sensors.any { it.timestampRollback }) add("SENSOR_TIMESTAMP_ROLLBACK")
            // A fix without an accuracy falls back to Float.MAX_VALUE and so counts as limited.
            if (location == null) add("LOCATION_FIX_MISSING") else if ((location.horizontalAccuracyMeters ?: Float.MAX_VALUE) > 30f) add("LOCATION_ACCURACY_LIMITED")
            if (profile.isIncomplete) add("RECORDING_CONTEXT_INCOMPLETE")
            if (storage.isLow) add("LOW_STORAGE")
            if (instability == MountingInstability.HIGH) add("HIGH_MOUNTING_INSTABILITY")
        }
        // A silent or unavailable sensor also adds a warning, but it is matched first and gives
        // POOR, not FAIR.
        val readiness = when {
            sensors.any { !it.available || it.eventCount == 0 } -> PreflightReadiness.POOR
            storage.isCritical -> PreflightReadiness.POOR
            warnings.isNotEmpty() -> PreflightReadiness.FAIR
            else -> PreflightReadiness.GOOD
        }
        return PreflightResult(readiness, sensors, location, storage, DeviceDiagnostics.thermal(appContext), instability, mountingP95, warnings)
    }

    /**
     * Gives the angle in degrees between each pair of consecutive vectors, using only the first
     * three components. A pair is skipped when either reading has fewer than three values or zero
     * length.
     */
    private fun angularChanges(samples: List<SensorReading>): List<Double> = samples.zipWithNext().mapNotNull { (left, right) ->
        if (left.values.size < 3 || right.values.size < 3) return@mapNotNull null
        val leftMagnitude = sqrt(left.values.take(3).sumOf { (it * it).toDouble() })
        val rightMagnitude = sqrt(right.values.take(3).sumOf { (it * it).toDouble() })
        if (leftMagnitude == 0.0 || rightMagnitude == 0.0) return@mapNotNull null
        val dot = left.values.zip(right.values).take(3).sumOf { (it.first * it.second).toDouble() }
        // Clamping keeps acos away from NaN when rounding pushes the cosine slightly past ±1. For
        // example, (0, 0, 9.8) followed by (0, 9.8, 0) has a dot product of 0, giving 90 degrees.
        Math.toDegrees(acos((dot / (leftMagnitude * rightMagnitude)).coerceIn(-1.0, 1.0)))
    }
}
