package de.pridavio

/**
 * Zero-argument callback that calls startRide on the held activity.
 */
private class StartRideAction(
    private val receiver: MainActivity,
) : () -> Unit {
    override fun invoke() = receiver.startRide()
}
