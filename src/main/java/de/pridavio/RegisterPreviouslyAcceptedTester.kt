/*
 * Registers the installation as a tester, saves the returned enrollment, resumes uploads and
 * passes the completion text to onEnrolled. A ResearchApiException becomes a localized failure
 * message carrying its error code, and other exceptions propagate.
 */
package de.pridavio

import de.pridavio.upload.ResearchApiException
import de.pridavio.upload.ResearchEnrollmentStore
import de.pridavio.upload.ResearchUploadApi
import de.pridavio.upload.ResearchUploadRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun registerPreviouslyAcceptedTester(
    enrollmentStore: ResearchEnrollmentStore,
    identity: AndroidResearchInstallationIdentity,
    api: ResearchUploadApi,
    appVersionName: String,
    enrollmentComplete: String,
    onFailure: (String) -> Unit,
    onFinished: () -> Unit,
    onEnrolled: (String) -> Unit = {},
) {
    try {
        // Only the network call moves to the IO dispatcher, while saving and the callbacks stay on
        // the caller's context.
        val enrollment = withContext(Dispatchers.IO) {
            api.registerTesterInstallation(appVersionName, identity.deviceModel)
        }
        enrollmentStore.save(enrollment)
        ResearchUploadRepository(identity.context, enrollmentStore = enrollmentStore).resume()
        onEnrolled(enrollmentComplete)
    } catch (error: ResearchApiException) {
        onFailure(identity.context.getString(R.string.enrollment_failed, error.errorCode))
    } finally {
        // Runs after success, after a handled failure and before a propagating exception alike.
        onFinished()
    }
}
