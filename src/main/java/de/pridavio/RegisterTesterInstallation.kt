package de.pridavio

import android.os.Build
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.pridavio.upload.ResearchApiException
import de.pridavio.upload.ResearchEnrollmentStore
import de.pridavio.upload.ResearchUploadApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun registerTesterInstallation(
    store: ResearchEnrollmentStore,
    api: ResearchUploadApi,
    appVersionName: String,
    enrollmentComplete: String,
    activity: MainActivity,
    existingResearchArtifacts: MutableIntState,
    enrollmentMessage: MutableState<String>,
    enrollmentPending: MutableState<Boolean>,
) {
    // Only ResearchApiException becomes a failure message; other errors propagate, but the finally
    // still clears the pending flag.
    try {
        val enrollment = withContext(Dispatchers.IO) {
            api.registerTesterInstallation(appVersionName, "${Build.MANUFACTURER} ${Build.MODEL}")
        }
        // The enrollment is stored before uploads resume and before the completion message is
        // shown.
        store.save(enrollment)
        activity.researchUploadRepository.resume()
        existingResearchArtifacts.intValue = activity.researchUploadRepository.countExistingEligible()
        enrollmentMessage.value = enrollmentComplete
    } catch (error: ResearchApiException) {
        enrollmentMessage.value = activity.getString(R.string.enrollment_failed, error.errorCode)
    } finally {
        enrollmentPending.value = false
    }
}
