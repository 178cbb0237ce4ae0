/*
 * Holds one immutable snapshot of the sensor screen: available sensors, ride state, latest
 * readings, location permission and fix, writer counts and capture health.
 */
package de.pridavio.ui.screen

import de.pridavio.data.recording.WriterCounts
import de.pridavio.diagnostics.LiveCaptureHealth
import de.pridavio.location.LocationReading
import de.pridavio.ride.RideState
import de.pridavio.sensor.MotionSensor
import de.pridavio.sensor.SensorAvailability
import de.pridavio.sensor.SensorReading

/**
 * Only inventory lacks a default, so a new state needs just the sensor list. The readings map
 * keeps at most one reading per MotionSensor key.
 */
data class SensorScreenState(
    val inventory: List<SensorAvailability>,
    val rideState: RideState = RideState.Idle,
    val sessionId: String? = null,
    val readings: Map<MotionSensor, SensorReading> = emptyMap(),
    val locationPermission: LocationPermissionStatus = LocationPermissionStatus.NOT_GRANTED,
    val locationStatus: LocationStatus = LocationStatus.STOPPED,
    val locationReading: LocationReading? = null,
    val locationError: String? = null,
    val writerCounts: WriterCounts = WriterCounts(),
    val persistentRideStatus: String? = null,
    val captureHealth: LiveCaptureHealth = LiveCaptureHealth(),
    val startedElapsedRealtimeNanos: Long? = null,
)
