/*
 * Holds copied per-sensor callback counts and latest timings, as built by
 * SensorDeliveryGapDetector.snapshot.
 */
package de.pridavio.diagnostics

import de.pridavio.sensor.MotionSensor

data class SensorCallbackSnapshot(
    val totalCount: Long,
    val counts: Map<MotionSensor, Long>,
    val lastCallbackElapsedNanos: Map<MotionSensor, Long>,
    val lastEventTimestampNanos: Map<MotionSensor, Long>,
)
