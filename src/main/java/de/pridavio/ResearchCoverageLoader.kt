/*
 * Loads research coverage from the current rides and research uploads, then publishes the result,
 * a loading flag and error text into Compose state. The previous error is cleared before loading
 * starts, and the flag is set before the load and reset after it.
 */
package de.pridavio

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.pridavio.coverage.ResearchCoverageData
import de.pridavio.coverage.ResearchCoverageSource
import de.pridavio.data.local.entity.ResearchUploadEntity
import de.pridavio.history.RideSummary

private class ResearchCoverageLoader(
    private val researchCoverageLoading: MutableState<Boolean>,
    private val researchCoverageError: MutableState<String?>,
    private val coverageSource: ResearchCoverageSource,
    private val rides: State<List<RideSummary>>,
    private val researchUploads: State<List<ResearchUploadEntity>>,
    private val researchCoverage: MutableState<ResearchCoverageData?>,
    private val coverageLoadFailed: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        researchCoverageLoading.value = true
        researchCoverageError.value = null
        // runCatching turns any exception from load into a failure instead of propagating it, so
        // the loading flag reset below still runs.
        runCatching { coverageSource.load(rides.value, researchUploads.value) }
            .onSuccess { researchCoverage.value = it }
            .onFailure {
                // Drops old coverage so outdated data isn't shown beside the error;
                // coverageLoadFailed is the fallback when the exception carries no message.
                researchCoverage.value = null
                researchCoverageError.value = it.message ?: coverageLoadFailed
            }
        researchCoverageLoading.value = false
    }
}
