/*
 * Bundles a writer's counts, optional failure and diagnostics; when no diagnostics are given, it
 * defaults to zeroed ones that carry only the failure's type.
 */
package de.pridavio.data.recording

data class WriterResult(
    val counts: WriterCounts,
    val failure: WriterFailure?,
    val diagnostics: WriterDiagnostics = WriterDiagnostics(
        channelCapacity = 0,
        maxQueueDepth = 0,
        maxInputRatePerSecond = 0,
        sensorBatchesWritten = 0,
        locationBatchesWritten = 0,
        largestSensorBatch = 0,
        largestLocationBatch = 0,
        failureType = failure?.type
    )
) {
    /**
     * Both conditions are required, so a failure-free result with incomplete counts is still
     * unsuccessful.
     */
    val isSuccessful: Boolean
        get() = failure == null && counts.isComplete

    val errorMessage: String?
        get() = failure?.message
}
