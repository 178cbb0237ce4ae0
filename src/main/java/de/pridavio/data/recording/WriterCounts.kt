package de.pridavio.data.recording

data class WriterCounts(
    val receivedSensorSamples: Long = 0,
    val persistedSensorSamples: Long = 0,
    val receivedLocationSamples: Long = 0,
    val persistedLocationSamples: Long = 0,
) {
    /**
     * True when nothing was dropped; all zeros also counts as complete.
     */
    val isComplete: Boolean
        get() = receivedSensorSamples == persistedSensorSamples &&
            receivedLocationSamples == persistedLocationSamples
}
