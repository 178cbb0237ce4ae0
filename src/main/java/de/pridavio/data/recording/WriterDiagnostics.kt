/*
 * A snapshot of writer queue depth, batch counts and sizes, peak input rate and an optional
 * failure type.
 */
package de.pridavio.data.recording

data class WriterDiagnostics(
    val channelCapacity: Int,
    val currentQueueDepth: Long = 0,
    val maxQueueDepth: Long,
    val maxInputRatePerSecond: Long,
    val sensorBatchesWritten: Long,
    val locationBatchesWritten: Long,
    val largestSensorBatch: Int,
    val largestLocationBatch: Int,
    val failureType: WriterFailureType?,
)
