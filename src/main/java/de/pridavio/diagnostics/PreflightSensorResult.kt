/*
 * Per-sensor summary of one motion sensor's preflight event stream: event count and rate, interval
 * timing, and a timestamp rollback flag.
 */
package de.pridavio.diagnostics

import de.pridavio.sensor.MotionSensor

data class PreflightSensorResult(
    val sensor: MotionSensor,
    val available: Boolean,
    val eventCount: Int,
    val eventsPerSecond: Double,
    val medianIntervalMillis: Double?,
    val maximumGapMillis: Double?,
    val timestampRollback: Boolean,
)
