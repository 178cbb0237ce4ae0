/*
 * Watches callback arrival for a set of required motion sensors and reports when all of them fall
 * silent together and when delivery resumes. Callers start it, pass every callback to onCallback
 * and poll check with the current elapsed time. Only one gap is open at a time, and the next
 * required callback closes it. Every method holds the instance lock.
 */
package de.pridavio.diagnostics

import de.pridavio.sensor.MotionSensor

class SensorDeliveryGapDetector(
    private val requiredSensors: Set<MotionSensor>,
    private val staleThresholdNanos: Long = DEFAULT_STALE_THRESHOLD_NANOS,
) {
    private val counts = mutableMapOf<MotionSensor, Long>()
    private val lastCallbacks = mutableMapOf<MotionSensor, Long>()
    private val lastEventTimestamps = mutableMapOf<MotionSensor, Long>()
    private var activeGapStartNanos: Long? = null
    private var running = false

    /**
     * Clears counts and timings so that each run begins without a baseline.
     */
    fun start() = synchronized(this) {
        counts.clear()
        lastCallbacks.clear()
        lastEventTimestamps.clear()
        activeGapStartNanos = null
        running = true
    }

    fun onCallback(
        sensor: MotionSensor,
        callbackElapsedNanos: Long,
        sensorEventTimestampNanos: Long,
    ): SensorDeliverySignal.Resumed? = synchronized(this) {
        if (!running || sensor !in requiredSensors) return null
        // Taken before the update so that the Resumed signal shows the counts as they stood during
        // the gap.
        val before = snapshot()
        counts[sensor] = counts.getOrDefault(sensor, 0L) + 1L
        lastCallbacks[sensor] = callbackElapsedNanos
        lastEventTimestamps[sensor] = sensorEventTimestampNanos
        // With no open gap the callback only updates bookkeeping; otherwise this first required
        // callback closes the gap and reports it.
        val gapStart = activeGapStartNanos ?: return null
        activeGapStartNanos = null
        return SensorDeliverySignal.Resumed(
            resumedAtElapsedNanos = callbackElapsedNanos,
            firstSensor = sensor,
            firstSensorEventTimestampNanos = sensorEventTimestampNanos,
            observedGapDurationNanos = (callbackElapsedNanos - gapStart).coerceAtLeast(0L),
            snapshotBeforeResume = before,
        )
    }

    fun check(nowElapsedNanos: Long): SensorDeliverySignal.GapStarted? = synchronized(this) {
        if (!running || activeGapStartNanos != null || requiredSensors.isEmpty()) return null

        // No gap is reported until every required sensor has called back at least once since
        // start.
        val allRequiredSensorsHaveBaseline = requiredSensors.all(lastCallbacks::containsKey)
        if (!allRequiredSensorsHaveBaseline) return null

        val staleNanos = requiredSensors.associateWith { sensor ->
            (nowElapsedNanos - lastCallbacks.getValue(sensor)).coerceAtLeast(0L)
        }
        // A gap needs every required sensor to be stale: with the 5 s default, sensors last seen 6
        // s and 3 s ago give no gap.
        if (staleNanos.values.any { it < staleThresholdNanos }) return null

        // The gap starts at the most recent callback of any required sensor.
        val lastSeen = requiredSensors.maxOf(lastCallbacks::getValue)
        activeGapStartNanos = lastSeen
        SensorDeliverySignal.GapStarted(
            detectedAtElapsedNanos = nowElapsedNanos,
            commonGapStartedAtElapsedNanos = lastSeen,
            snapshot = snapshot(),
            staleDurationsNanos = staleNanos,
        )
    }

    fun snapshot(): SensorCallbackSnapshot = synchronized(this) {
        SensorCallbackSnapshot(
            totalCount = counts.values.sum(),
            counts = counts.toMap(),
            lastCallbackElapsedNanos = lastCallbacks.toMap(),
            lastEventTimestampNanos = lastEventTimestamps.toMap(),
        )
    }

    /**
     * Keeps counts and timings, so snapshot still reports the finished run; only start clears
     * them.
     */
    fun stop() = synchronized(this) {
        running = false
        activeGapStartNanos = null
    }

    companion object {
        const val DEFAULT_STALE_THRESHOLD_NANOS = 5_000_000_000L
    }
}
