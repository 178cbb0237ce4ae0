/*
 * Lists the five motion sensors handled, each tying a platform type constant, which incoming
 * events are matched on, to a display label and a value unit.
 */
package de.pridavio.sensor

import android.hardware.Sensor

enum class MotionSensor(
    val androidType: Int,
    val displayName: String,
    val unit: String
) {
    ACCELEROMETER(Sensor.TYPE_ACCELEROMETER, "Accelerometer", "m/s²"),
    GYROSCOPE(Sensor.TYPE_GYROSCOPE, "Gyroscope", "rad/s"),
    LINEAR_ACCELERATION(Sensor.TYPE_LINEAR_ACCELERATION, "Linear acceleration", "m/s²"),
    GRAVITY(Sensor.TYPE_GRAVITY, "Gravity", "m/s²"),
    ROTATION_VECTOR(Sensor.TYPE_ROTATION_VECTOR, "Rotation vector", "unitless")
}
