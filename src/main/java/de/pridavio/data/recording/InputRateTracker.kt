/*
 * Both methods lock the instance; record rolls a window only when an event arrives, and
 * maximumRate also counts the still-open window.
 */
package de.pridavio.data.recording

import kotlin.math.max

// Counts events per one-second window and remembers the highest count seen.
internal class InputRateTracker {
    private var windowStartedNanos = System.nanoTime()
    private var eventsInWindow = 0L
    private var maximum = 0L

    @Synchronized
    fun record() {
        val now = System.nanoTime()
        // The event that closes a window opens the next one, so its count starts at 1.
        if (now - windowStartedNanos >= 1_000_000_000L) {
            maximum = max(maximum, eventsInWindow)
            windowStartedNanos = now
            eventsInWindow = 1L
            return
        }
        eventsInWindow += 1L
    }

    @Synchronized
    fun maximumRate(): Long = max(maximum, eventsInWindow)
}
