/*
 * Queues existing research artifacts for upload, then refreshes the eligible count and posts a
 * pluralized confirmation into shared message state.
 */
package de.pridavio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ExistingArtifactsRefresh(
    private val activity: MainActivity,
    private val existingResearchArtifacts: MutableIntState,
    private val enrollmentMessage: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val queued = activity.researchUploadRepository.queueExisting()
        // Recounted only after queueExisting returns, so the shown count reflects the state after
        // queuing.
        existingResearchArtifacts.intValue = activity.researchUploadRepository.countExistingEligible()
        // queued serves both as the plural selector and as the format argument, so 3 picks the
        // matching plural form and fills in 3.
        enrollmentMessage.value =
            activity.resources.getQuantityString(R.plurals.existing_queued, queued, queued)
    }
}
