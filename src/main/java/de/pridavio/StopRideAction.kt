package de.pridavio

/**
 * Zero-argument callback that calls stopRide on the held activity.
 */
private class StopRideAction(
    private val receiver: MainActivity,
) : () -> Unit {
    override fun invoke() = receiver.stopRide()
}
