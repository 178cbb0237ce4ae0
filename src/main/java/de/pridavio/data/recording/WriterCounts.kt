/*
 * Compares how many sensor and location samples a writer received with how many it persisted, and
 * turns a mismatch into a COUNT_MISMATCH failure whose message lists each pair.
 */
package de.pridavio.data.recording

data class WriterCounts(
    val receivedSensorSamples: Long = 0,
    val persistedSensorSamples: Long = 0,
    val receivedLocationSamples: Long = 0,
    val persistedLocationSamples: Long = 0,
) {
    val isComplete: Boolean
        get() = receivedSensorSamples == persistedSensorSamples &&
            receivedLocationSamples == persistedLocationSamples
}

/**
 * Each pair in the message reads received/persisted, for example sensor 10/8.
 */
fun countMismatchFailure(counts: WriterCounts): WriterFailure = WriterFailure(
    type = WriterFailureType.COUNT_MISMATCH,
    message = "Received and persisted sample counts differ: " +
        "sensor ${counts.receivedSensorSamples}/${counts.persistedSensorSamples}, " +
        "location ${counts.receivedLocationSamples}/${counts.persistedLocationSamples}.",
)
