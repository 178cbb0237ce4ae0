/*
 * Holds one event's values, timestamp and accuracy; intervalNanos is null for a sensor's first
 * event.
 */
package de.pridavio.sensor

data class SensorReading(
    val sensor: MotionSensor,
    val values: List<Float>,
    val eventTimestampNanos: Long,
    val intervalNanos: Long?,
    val accuracy: Int,
)
