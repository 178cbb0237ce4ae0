/*
 * Shared limits: storage sizes in bytes (512 MiB low, 128 MiB critical), staleness in seconds, and
 * queue fill as fractions of channel capacity.
 */
package de.pridavio.diagnostics

object DiagnosticThresholds {
    const val LOW_STORAGE_BYTES = 512L * 1024L * 1024L
    const val CRITICAL_STORAGE_BYTES = 128L * 1024L * 1024L
    const val CONSERVATIVE_BYTES_PER_HOUR = 128L * 1024L * 1024L
    const val SENSOR_STALE_WARNING_SECONDS = 1.0
    const val LOCATION_STALE_WARNING_SECONDS = 5.0
    const val QUEUE_WARNING_RATIO = 0.50
    const val QUEUE_CRITICAL_RATIO = 0.85
}
