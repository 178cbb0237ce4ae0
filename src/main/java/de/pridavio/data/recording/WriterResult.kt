package de.pridavio.data.recording

/**
 * Default diagnostics zero every counter and copy only the failure's type.
 */
data class WriterResult(
    val counts: WriterCounts,
    val failure: WriterFailure?,
    val diagnostics: WriterDiagnostics = WriterDiagnostics(
        regularSensorCapacity = 0,
        maxRegularQueueDepth = 0,
        droppedInactiveSensorRows = 0,
        droppedActiveSensorRows = 0,
        droppedLocationRows = 0,
        droppedCriticalRows = 0,
        maxCriticalQueueDepth = 0,
        failureType = failure?.type
    )
) {
    /**
     * Requires both no failure and complete counts.
     */
    val isSuccessful: Boolean
        get() = failure == null && counts.isComplete

    val errorMessage: String?
        get() = failure?.message
}
