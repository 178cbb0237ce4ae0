/*
 * Pauses research uploads on any decision other than GRANTED, and resumes them on GRANTED only if
 * the store currently reports enrollment.
 */
package de.pridavio

import de.pridavio.upload.ResearchEnrollmentStore
import de.pridavio.upload.ResearchUploadConsentDecision

internal suspend fun applyResearchUploadConsent(
    decision: ResearchUploadConsentDecision,
    researchEnrollmentStore: ResearchEnrollmentStore,
    activity: MainActivity,
) {
    if (decision == ResearchUploadConsentDecision.GRANTED) {
        // Granting consent while not enrolled leaves uploads untouched.
        if (researchEnrollmentStore.state.value.enrolled) {
            activity.researchUploadRepository.resume()
        }
    } else {
        activity.researchUploadRepository.pause()
    }
}
