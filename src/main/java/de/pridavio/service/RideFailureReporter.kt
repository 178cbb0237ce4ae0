/*
 * Wraps the recording service as a message callback that fails the ride asynchronously.
 */
package de.pridavio.service

private class RideFailureReporter(
    private val receiver: RideRecordingService
) : (String) -> Unit {
    override fun invoke(message: String) {
        receiver.failRideAsync(message)
    }
}
