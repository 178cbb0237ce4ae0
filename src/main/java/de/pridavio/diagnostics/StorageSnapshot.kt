/*
 * Classifies free storage against fixed thresholds and estimates whole recording hours, truncating
 * by integer division and clamping negative byte counts to zero.
 */
package de.pridavio.diagnostics

data class StorageSnapshot(
    val availableBytes: Long,
) {
    val isLow: Boolean
        get() = availableBytes < DiagnosticThresholds.LOW_STORAGE_BYTES

    val isCritical: Boolean
        get() = availableBytes < DiagnosticThresholds.CRITICAL_STORAGE_BYTES

    // Assumes 128 MiB of recorded data per hour.
    val estimatedRecordingHours: Long
        get() = (availableBytes / DiagnosticThresholds.CONSERVATIVE_BYTES_PER_HOUR).coerceAtLeast(0L)
}
