/*
 * Holds one immutable view of a ride session: its lifecycle state, sensor inventory, latest
 * readings, location status, writer counts and capture health. Every default describes an idle
 * session with nothing recorded, so a bare constructor call yields the starting state.
 */
package de.pridavio.ride

import de.pridavio.data.recording.WriterCounts
import de.pridavio.diagnostics.LiveCaptureHealth
import de.pridavio.location.LocationReading
import de.pridavio.sensor.MotionSensor
import de.pridavio.sensor.SensorAvailability
import de.pridavio.sensor.SensorReading

data class RideSessionSnapshot(
    val rideState: RideState = RideState.Idle,
    val sessionId: String? = null,
    val inventory: List<SensorAvailability> = emptyList(),
    val sensorReadings: Map<MotionSensor, SensorReading> = emptyMap(),
    val locationReading: LocationReading? = null,
    val locationStatus: RideLocationStatus = RideLocationStatus.STOPPED,
    val errorMessage: String? = null,
    val writerCounts: WriterCounts = WriterCounts(),
    val persistentRideStatus: String? = null,
    val captureHealth: LiveCaptureHealth = LiveCaptureHealth(),
    val startedElapsedRealtimeNanos: Long? = null
)
