/*
 * Recomputes how many existing research artifacts are eligible and publishes the count into shared
 * Compose state. The uploads toggle and enrollment state are read each time it runs, not captured
 * once.
 */
package de.pridavio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

import de.pridavio.upload.EnrollmentState

internal class ExistingArtifactsCountLoader(
    private val activity: MainActivity,
    private val researchUploadsEnabled: State<Boolean>,
    private val enrollmentState: State<EnrollmentState>,
    private val existingResearchArtifacts: MutableIntState,
) : suspend () -> Unit {
    override suspend fun invoke() {
        existingResearchArtifacts.intValue =
            if (!researchUploadsEnabled.value || !enrollmentState.value.enrolled) {
                0
            } else {
                activity.researchUploadRepository.countExistingEligible()
            }
    }
}
