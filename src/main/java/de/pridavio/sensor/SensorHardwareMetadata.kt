/*
 * Holds a present sensor's hardware properties, with delays in microseconds; name and vendor read
 * UNKNOWN when the platform gives none.
 */
package de.pridavio.sensor

data class SensorHardwareMetadata(
    val sensorType: Int,
    val name: String,
    val vendor: String,
    val version: Int,
    val resolution: Float,
    val maximumRange: Float,
    val minimumDelayMicroseconds: Int,
    val maximumDelayMicroseconds: Int,
    val reportingMode: Int,
    val fifoReservedEventCount: Int,
    val fifoMaximumEventCount: Int,
    val wakeUpSensor: Boolean,
)
