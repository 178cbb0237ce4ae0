/*
 * Records one sensor registration attempt, when it was made, and whether it succeeded.
 */
package de.pridavio.sensor

data class SensorRegistrationResult(
    val sensor: MotionSensor,
    val attemptedAtElapsedRealtimeNanos: Long,
    val successful: Boolean
)
