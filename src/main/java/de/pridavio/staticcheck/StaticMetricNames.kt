/*
 * Holds the metric name strings used by static checks, grouped under dotted prefixes such as
 * noise, drift, plausibility and static. These share one name space with the delivery names that
 * StaticCheckStore writes.
 */
package de.pridavio.staticcheck

object StaticMetricNames {
    /**
     * A list keeps the eight summary names in declared order, and none of them carries a prefix.
     */
    val AXIS_SUMMARIES =
        listOf(
            "mean",
            "stddev",
            "rms",
            "median",
            "p95",
            "p99",
            "min",
            "max"
        )
    const val GYROSCOPE_BIAS_MAGNITUDE = "noise.gyroscope_bias_magnitude"
    const val LINEAR_RESIDUAL_RMS = "noise.linear_residual_rms"
    const val DRIFT_VECTOR_NORM = "drift.first_last_10s.vector_norm"
    const val DRIFT_MAGNITUDE = "drift.first_last_10s.magnitude_delta"
    const val GRAVITY_ERROR = "plausibility.gravity_magnitude_error"
    const val ACCEL_GRAVITY_ERROR = "plausibility.accelerometer_gravity_error"
    const val GYROSCOPE_PEAK = "static.gyroscope_magnitude_peak"
    const val LINEAR_PEAK = "static.linear_acceleration_magnitude_peak"
    const val GRAVITY_DIRECTION_CHANGE_P95 = "static.gravity_direction_change_p95_degrees"
}
