/*
 * Records whether the device offers a MotionSensor and, if so, its name.
 */
package de.pridavio.sensor

data class SensorAvailability(
    val sensor: MotionSensor,
    val isAvailable: Boolean,
    val deviceName: String? = null
)
