/*
 * Holds one snapshot of live capture status: an overall level with reason codes, per-sensor event
 * rates, last event times and largest gaps, plus the last location and writer, queue, thermal and
 * storage readings.
 */
package de.pridavio.diagnostics

import de.pridavio.data.recording.WriterCounts
import de.pridavio.location.LocationReading
import de.pridavio.sensor.MotionSensor

/**
 * With no arguments it reports HEALTHY with no reasons, empty sensor maps, zero queue values and
 * Long.MAX_VALUE free storage bytes.
 */
data class LiveCaptureHealth(
    val level: CaptureHealthLevel = CaptureHealthLevel.HEALTHY,
    val reasonCodes: List<String> = emptyList(),
    val eventRates: Map<MotionSensor, Double> = emptyMap(),
    val lastSensorEventNanos: Map<MotionSensor, Long> = emptyMap(),
    val maximumSensorGapsNanos: Map<MotionSensor, Long> = emptyMap(),
    val timestampRollbackDetected: Boolean = false,
    val lastLocation: LocationReading? = null,
    val writerCounts: WriterCounts = WriterCounts(),
    val queueDepth: Long = 0L,
    val maxQueueDepth: Long = 0L,
    val queueCapacity: Int = 0,
    val thermalStatus: ThermalStatus = ThermalStatus.UNKNOWN,
    val freeStorageBytes: Long = Long.MAX_VALUE,
)
