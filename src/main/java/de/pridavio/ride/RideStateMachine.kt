package de.pridavio.ride

/**
 * The ride lifecycle: Idle, Stopped or Failed -> Starting -> Recording -> Stopping -> Stopped.
 * A stop is also accepted while Starting, and fail is accepted from every state. Not synchronized
 * itself; RideSessionStore calls it only from its synchronized methods.
 */
class RideStateMachine {
    var state: RideState = RideState.Idle
        private set

    fun requestStart(): Boolean = move(state.acceptsStart, RideState.Starting)

    fun markRecording(): Boolean = move(state is RideState.Starting, RideState.Recording)

    fun requestStop(): Boolean =
        move(state is RideState.Starting || state is RideState.Recording, RideState.Stopping)

    fun markStopped(): Boolean = move(state is RideState.Stopping, RideState.Stopped)

    fun fail(message: String) {
        state = RideState.Failed(message)
    }

    private fun move(allowed: Boolean, next: RideState): Boolean {
        if (allowed) state = next
        return allowed
    }
}

/**
 * True where RideStateMachine.requestStart succeeds: outside a ride and its transitions.
 */
val RideState.acceptsStart: Boolean
    get() = this is RideState.Idle || this is RideState.Stopped || this is RideState.Failed

val RideState.displayName: String
    get() = when (this) {
        RideState.Idle -> "Idle"
        RideState.Starting -> "Starting"
        RideState.Recording -> "Recording"
        RideState.Stopping -> "Stopping"
        RideState.Stopped -> "Stopped"
        is RideState.Failed -> "Failed"
    }
