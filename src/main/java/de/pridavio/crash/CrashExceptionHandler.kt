/*
 * Records each uncaught exception, then hands it to the previous handler.
 */
package de.pridavio.crash

class CrashExceptionHandler(
    private val previous: Thread.UncaughtExceptionHandler,
    private val record: (Thread, Throwable) -> Unit,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        // A failing record call is swallowed so the previous handler still runs.
        try {
            record(thread, error)
        } catch (_: Throwable) {
        }
        previous.uncaughtException(thread, error)
    }
}
