package de.pridavio.diagnostics

data class StorageSnapshot(
    val availableBytes: Long,
) {
    val isLow: Boolean
        get() = availableBytes < 512L * 1024 * 1024

    /**
     * The 128 MiB limit is below 512 MiB, so every critical snapshot is also low.
     */
    val isCritical: Boolean
        get() = availableBytes < 128L * 1024 * 1024

    // Assumes 128 MiB of recorded data per hour.
    val estimatedRecordingHours: Long
        get() = (availableBytes / (128L * 1024 * 1024)).coerceAtLeast(0L)
}
