/*
 * Accumulates per-sensor event timing, location fixes and gravity direction changes during a
 * capture, then turns them into live health snapshots and final quality inputs. onSensor and
 * onLocation fill the maps, counters and lists. snapshot reads that state together with writer,
 * storage and thermal data to pick a level and reason codes. finalQualityInputs and
 * mountingInstability summarize coverage, gaps, location accuracy and gravity steadiness from the
 * same state, so all calls for one capture must go to one instance.
 */
package de.pridavio.diagnostics

import de.pridavio.data.recording.WriterCounts
import de.pridavio.data.recording.WriterDiagnostics
import de.pridavio.location.LocationReading
import de.pridavio.sensor.MotionSensor
import de.pridavio.sensor.SensorReading

class CaptureHealthMonitor {
    private val first = mutableMapOf<MotionSensor, Long>()
    private val last = mutableMapOf<MotionSensor, Long>()
    private val counts = mutableMapOf<MotionSensor, Long>()
    /**
     * The largest positive interval between consecutive event timestamps of each sensor, in
     * nanoseconds; non-positive intervals set rollback instead.
     */
    private val gaps = mutableMapOf<MotionSensor, Long>()
    private var location: LocationReading? = null
    private var firstLocationNanos: Long? = null
    private var lastLocationNanos: Long? = null
    private var locationCount = 0L
    private var speedCount = 0L
    /**
     * Stays true once any sensor timestamp fails to advance past that sensor's previous one.
     */
    private var rollback = false
    private val locationAccuracies = mutableListOf<Float>()
    private var previousGravity: List<Float>? = null
    /**
     * Degrees of direction change between consecutive usable gravity readings, which feed
     * mountingInstability.
     */
    private val gravityAngles = mutableListOf<Double>()

    fun onSensor(reading: SensorReading) {
        val sensor = reading.sensor
        // put returns the prior timestamp, so each interval is measured only against the same
        // sensor's previous event.
        val previous = last.put(sensor, reading.eventTimestampNanos)
        first.putIfAbsent(sensor, reading.eventTimestampNanos)
        counts[sensor] = (counts[sensor] ?: 0L) + 1L
        if (previous != null) {
            val delta = reading.eventTimestampNanos - previous
            // Equal or backward timestamps are not recorded as gaps, so a rollback never shrinks
            // or inflates the maximum gap.
            if (delta <= 0L) rollback = true else gaps[sensor] = maxOf(gaps[sensor] ?: 0L, delta)
        }
        if (sensor == MotionSensor.GRAVITY && reading.values.size >= 3) {
            // A zero-length vector yields no angle, but it still becomes the new reference on the
            // next line.
            previousGravity?.let { old -> angularChange(old, reading.values)?.let(gravityAngles::add) }
            previousGravity = reading.values
        }
    }

    fun onLocation(reading: LocationReading) {
        location = reading
        // Only the first fix sets the start; every later fix moves the end, so coverage spans from
        // the first fix to the latest.
        if (firstLocationNanos == null) firstLocationNanos = reading.elapsedRealtimeNanos
        lastLocationNanos = reading.elapsedRealtimeNanos
        locationCount++
        if (reading.speedMetersPerSecond != null) speedCount++
        reading.horizontalAccuracyMeters?.let(locationAccuracies::add)
    }

    /**
     * nowNanos must come from the same clock as the sensor and location timestamps, because
     * staleness is their plain difference.
     */
    fun snapshot(
        nowNanos: Long,
        writerCounts: WriterCounts,
        writer: WriterDiagnostics?,
        storage: StorageSnapshot,
        thermal: ThermalStatus
    ): LiveCaptureHealth {
        val reasons = mutableListOf<String>()
        var level = CaptureHealthLevel.HEALTHY
        // Levels only rise: warning never lowers CRITICAL, and critical overrides any earlier
        // level.
        fun warning(reason: String) { reasons += reason; if (level == CaptureHealthLevel.HEALTHY) level = CaptureHealthLevel.WARNING }
        fun critical(reason: String) { reasons += reason; level = CaptureHealthLevel.CRITICAL }
        // Example: a sensor whose last event was 1.5 s before nowNanos exceeds the 1 s limit and
        // adds a warning named after that sensor.
        last.forEach { (sensor, timeNanos) ->
            if ((nowNanos - timeNanos) / 1_000_000_000.0 > DiagnosticThresholds.SENSOR_STALE_WARNING_SECONDS) warning("${sensor.name}_STALE")
        }
        // The let block always yields Unit, so the elvis branch runs only when no fix has arrived
        // yet.
        location?.let { fix ->
            if ((nowNanos - fix.elapsedRealtimeNanos) / 1_000_000_000.0 > DiagnosticThresholds.LOCATION_STALE_WARNING_SECONDS) warning("LOCATION_STALE")
        } ?: warning("LOCATION_FIX_MISSING")
        // Uses peak depth rather than current depth; a missing writer or zero capacity counts as
        // 0. Example: a peak of 90 in capacity 100 gives 0.9, above 0.85, so it is critical.
        val queueRatio = if (writer == null || writer.channelCapacity <= 0) 0.0 else writer.maxQueueDepth.toDouble() / writer.channelCapacity
        if (queueRatio > DiagnosticThresholds.QUEUE_CRITICAL_RATIO) critical("WRITER_QUEUE_CRITICAL") else if (queueRatio > DiagnosticThresholds.QUEUE_WARNING_RATIO) warning("WRITER_QUEUE_HIGH")
        if (writer?.failureType != null) critical("WRITER_ERROR")
        if (storage.isCritical) critical("CRITICAL_STORAGE") else if (storage.isLow) warning("LOW_STORAGE")
        // Compares by ThermalStatus declaration order with UNKNOWN excluded explicitly; NONE and
        // LIGHT add no reason.
        if (thermal >= ThermalStatus.SEVERE && thermal != ThermalStatus.UNKNOWN) critical("THERMAL_SEVERE") else if (thermal == ThermalStatus.MODERATE) warning("THERMAL_MODERATE")
        return LiveCaptureHealth(
            level = level,
            reasonCodes = reasons.distinct(),
            eventRates = counts.mapValues { (sensor, count) ->
                val duration = (last.getValue(sensor) - first.getValue(sensor)) / 1_000_000_000.0
                if (duration > 0.0) count / duration else 0.0
            },
            lastSensorEventNanos = last.toMap(),
            maximumSensorGapsNanos = gaps.toMap(),
            timestampRollbackDetected = rollback,
            lastLocation = location,
            writerCounts = writerCounts,
            queueDepth = writer?.currentQueueDepth ?: 0L,
            maxQueueDepth = writer?.maxQueueDepth ?: 0L,
            queueCapacity = writer?.channelCapacity ?: 0,
            thermalStatus = thermal,
            freeStorageBytes = storage.availableBytes
        )
    }

    fun finalQualityInputs(
        durationSeconds: Double,
        integrityPassed: Boolean,
        requiredSensorMissing: Boolean,
        contextComplete: Boolean,
        writerError: Boolean
    ): QualityInputs {
        // A sensor never seen yields 0, so the minimum drops to 0 if any MotionSensor entry is
        // absent. Example: a 9 s span in a 10 s recording gives 0.9.
        val minimumSensorCoverage = MotionSensor.entries.map { sensor ->
            val first = first[sensor]
            val last = last[sensor]
            if (first == null || last == null || durationSeconds <= 0.0) 0.0 else ((last - first) / 1_000_000_000.0 / durationSeconds).coerceIn(0.0, 1.0)
        }.minOrNull() ?: 0.0
        // Uses the same span-over-duration ratio as sensor coverage, clamped to 0..1, from the
        // first and latest fix times.
        val locationCoverage = if (durationSeconds <= 0.0 || firstLocationNanos == null || lastLocationNanos == null) 0.0
        else ((lastLocationNanos!! - firstLocationNanos!!) / 1_000_000_000.0 / durationSeconds).coerceIn(0.0, 1.0)
        // For an even count the median takes the upper middle value: four accuracies give index 2,
        // and none give null.
        val sorted = locationAccuracies.sorted()
        return QualityInputs(
            integrityPassed = integrityPassed,
            requiredSensorMissing = requiredSensorMissing,
            minimumSensorCoverageRatio = minimumSensorCoverage,
            maximumSensorGapSeconds = (gaps.values.maxOrNull() ?: 0L) / 1_000_000_000.0,
            locationCoverageRatio = locationCoverage,
            medianLocationAccuracyMeters = sorted.getOrNull(sorted.size / 2)?.toDouble(),
            mountingInstability = mountingInstability(),
            recordingContextComplete = contextComplete,
            writerError = writerError
        )
    }

    fun mountingInstability(): MountingInstability {
        if (gravityAngles.isEmpty()) return MountingInstability.UNKNOWN
        // 95th percentile of the angle change between consecutive gravity readings
        val sorted = gravityAngles.sorted()
        // The index rounds down: 21 angles give index 19 of 0..20.
        val p95 = sorted[((sorted.size - 1) * 0.95).toInt()]
        return when { p95 > 15.0 -> MountingInstability.HIGH; p95 > 5.0 -> MountingInstability.MODERATE; else -> MountingInstability.LOW }
    }

    // Angle in degrees between the first three components of both vectors, null if either has zero length
    private fun angularChange(a: List<Float>, b: List<Float>): Double? {
        val na = kotlin.math.sqrt(a.take(3).sumOf { (it * it).toDouble() })
        val nb = kotlin.math.sqrt(b.take(3).sumOf { (it * it).toDouble() })
        if (na == 0.0 || nb == 0.0) return null
        val dot = a.zip(b).take(3).sumOf { (x, y) -> (x * y).toDouble() }
        // The clamp keeps rounding from pushing the cosine slightly past ±1, where acos would
        // return NaN.
        return Math.toDegrees(kotlin.math.acos((dot / (na * nb)).coerceIn(-1.0, 1.0)))
    }
}
