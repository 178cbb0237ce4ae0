/*
 * Models a sensor delivery gap and its end as the two cases of one sealed type.
 */
package de.pridavio.diagnostics

import de.pridavio.sensor.MotionSensor

sealed interface SensorDeliverySignal {
    data class GapStarted(
        val detectedAtElapsedNanos: Long,
        val commonGapStartedAtElapsedNanos: Long,
        val snapshot: SensorCallbackSnapshot,
        val staleDurationsNanos: Map<MotionSensor, Long>,
    ) : SensorDeliverySignal

    /**
     * Ends a gap, naming the first sensor delivering again and the observed gap length.
     */
    data class Resumed(
        val resumedAtElapsedNanos: Long,
        val firstSensor: MotionSensor,
        val firstSensorEventTimestampNanos: Long,
        val observedGapDurationNanos: Long,
        val snapshotBeforeResume: SensorCallbackSnapshot,
    ) : SensorDeliverySignal
}
