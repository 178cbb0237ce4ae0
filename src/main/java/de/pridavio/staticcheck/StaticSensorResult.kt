/*
 * Holds one motion sensor's static-check outcome as an immutable value: availability, sample
 * timing statistics, optional hardware metadata and its metrics.
 */
package de.pridavio.staticcheck

import de.pridavio.sensor.MotionSensor
import de.pridavio.sensor.SensorHardwareMetadata

data class StaticSensorResult(
    val sensor: MotionSensor,
    val available: Boolean,
    val sampleCount: Int,
    val firstTimestampNanos: Long?,
    val lastTimestampNanos: Long?,
    val observedDurationSeconds: Double,
    val eventRateHz: Double,
    val expectedSampleCount: Int,
    val deliveryRatio: Double,
    val estimatedDroppedSamples: Int,
    val maxGapSeconds: Double,
    val p95IntervalSeconds: Double,
    val p99IntervalSeconds: Double,
    val medianIntervalSeconds: Double,
    val burstShare: Double,
    val nonMonotonicTimestampCount: Int,
    val hardware: SensorHardwareMetadata?,
    val metrics: List<StaticSensorMetric>
)
