@file:JvmName("WriterCountsKt")

package de.pridavio.data.recording

/**
 * Pairs read received/persisted, e.g. sensor 120/118 when two sensor samples were not stored.
 */
fun countMismatchFailure(counts: WriterCounts): WriterFailure = WriterFailure(
    type = WriterFailureType.COUNT_MISMATCH,
    message = "Received and persisted sample counts differ: " +
        "sensor ${counts.receivedSensorSamples}/${counts.persistedSensorSamples}, " +
        "location ${counts.receivedLocationSamples}/${counts.persistedLocationSamples}.",
)
