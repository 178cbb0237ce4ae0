/*
 * Pairs an integer sensor type with its sample count as an immutable value.
 */
package de.pridavio.history

data class SensorTypeCount(
    val sensorType: Int,
    val sampleCount: Long,
)
