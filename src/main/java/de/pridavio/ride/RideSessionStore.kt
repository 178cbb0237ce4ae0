/*
 * Keeps one process-wide ride session and publishes it as a StateFlow of snapshots. Lifecycle
 * steps ask a state machine first, and a refused step leaves the snapshot untouched. These steps
 * are synchronized so the check and the write happen together. Reading and counter updates rely
 * only on the flow's atomic update.
 */
package de.pridavio.ride

import de.pridavio.data.recording.WriterCounts
import de.pridavio.diagnostics.LiveCaptureHealth
import de.pridavio.location.LocationReading
import de.pridavio.sensor.SensorAvailability
import de.pridavio.sensor.SensorReading
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object RideSessionStore {
    /**
     * Read only inside synchronized methods; after each accepted step, rideState in the snapshot
     * mirrors its state.
     */
    private val stateMachine = RideStateMachine()
    private val mutableSnapshot = MutableStateFlow(RideSessionSnapshot())

    val snapshot: StateFlow<RideSessionSnapshot> = mutableSnapshot.asStateFlow()

    @Synchronized
    fun initializeInventory(inventory: List<SensorAvailability>) {
        mutableSnapshot.update { current -> current.copy(inventory = inventory) }
    }

    @Synchronized
    fun requestStart(): Boolean {
        if (!stateMachine.requestStart()) return false
        // Wipes the per-ride fields and issues a fresh session id, keeping inventory; start time
        // stays null until markRecording sets it.
        mutableSnapshot.update { current ->
            current.copy(
                rideState = stateMachine.state,
                sessionId = UUID.randomUUID().toString(),
                sensorReadings = emptyMap(),
                locationReading = null,
                locationStatus = RideLocationStatus.WAITING_FOR_FIX,
                errorMessage = null,
                writerCounts = WriterCounts(),
                persistentRideStatus = null,
                captureHealth = LiveCaptureHealth(),
                startedElapsedRealtimeNanos = null
            )
        }
        return true
    }

    @Synchronized
    fun markRecording(startedElapsedRealtimeNanos: Long? = null): Boolean {
        if (!stateMachine.markRecording()) return false
        // The start time may be null, giving a recording snapshot without a start timestamp.
        mutableSnapshot.update { current ->
            current.copy(
                rideState = stateMachine.state,
                persistentRideStatus = "RECORDING",
                startedElapsedRealtimeNanos = startedElapsedRealtimeNanos
            )
        }
        return true
    }

    @Synchronized
    fun requestStop(): Boolean {
        if (!stateMachine.requestStop()) return false
        mutableSnapshot.update { current -> current.copy(rideState = stateMachine.state) }
        return true
    }

    @Synchronized
    fun markStopped() {
        if (!stateMachine.markStopped()) return
        // Session id, last readings and writer counts are left in place after the stop.
        mutableSnapshot.update { current ->
            current.copy(
                rideState = stateMachine.state,
                locationStatus = RideLocationStatus.STOPPED,
                persistentRideStatus = "COMPLETED",
                startedElapsedRealtimeNanos = null
            )
        }
    }

    @Synchronized
    fun fail(message: String) {
        // No result is checked here, so the snapshot always takes the error, whatever state the
        // machine ends in.
        stateMachine.fail(message)
        mutableSnapshot.update { current ->
            current.copy(
                rideState = stateMachine.state,
                locationStatus = RideLocationStatus.ERROR,
                errorMessage = message,
                persistentRideStatus = "FAILED",
                startedElapsedRealtimeNanos = null
            )
        }
    }

    /**
     * Not synchronized; update retries the copy on contention, so concurrent field updates don't
     * overwrite each other.
     */
    fun updateWriterCounts(counts: WriterCounts) {
        mutableSnapshot.update { current -> current.copy(writerCounts = counts) }
    }

    fun updateCaptureHealth(health: LiveCaptureHealth) {
        mutableSnapshot.update { current -> current.copy(captureHealth = health) }
    }

    fun markInterrupted() {
        mutableSnapshot.update { current -> current.copy(persistentRideStatus = "INTERRUPTED") }
    }

    /**
     * Keyed by sensor: two readings from one sensor leave one entry, holding the second.
     */
    fun onSensorReading(reading: SensorReading) {
        mutableSnapshot.update { current ->
            current.copy(sensorReadings = current.sensorReadings + (reading.sensor to reading))
        }
    }

    fun onLocationReading(reading: LocationReading) {
        mutableSnapshot.update { current ->
            current.copy(
                locationReading = reading,
                locationStatus = RideLocationStatus.RECEIVING
            )
        }
    }
}
