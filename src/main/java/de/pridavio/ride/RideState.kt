/*
 * Models the ride lifecycle; only Failed carries data, its error message.
 */
package de.pridavio.ride

sealed interface RideState {
    data object Idle : RideState
    data object Starting : RideState
    data object Recording : RideState
    data object Stopping : RideState
    data object Stopped : RideState
    data class Failed(val message: String) : RideState
}
