/*
 * Adapts a ride session store into a function over WriterCounts, so each invocation hands the
 * counts to updateWriterCounts on that store.
 */
package de.pridavio.service

import de.pridavio.data.recording.WriterCounts
import de.pridavio.ride.RideSessionStore

private class RideSessionWriterCountsUpdater(
    private val receiver: RideSessionStore
) : (WriterCounts) -> Unit {
    override fun invoke(writerCounts: WriterCounts) {
        receiver.updateWriterCounts(writerCounts)
    }
}
