package de.pridavio.upload

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Carries an open deletion request to the server. A pending deletion is polled again through
 * WorkManager's backoff; a completed or permanently failed one ends the work.
 */
class ResearchDeletionWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        if (researchDataDeletion(applicationContext).continueDeletion()) Result.retry() else Result.success()
    }
}

/**
 * KEEP makes a repeat call while a deletion is still pending or running a no-op, so only one
 * request exists. It runs only when connected and retries with exponential backoff starting at 30
 * seconds.
 */
internal fun enqueueResearchDeletion(context: Context) {
    val request = OneTimeWorkRequestBuilder<ResearchDeletionWorker>()
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
    WorkManager.getInstance(context.applicationContext)
        .enqueueUniqueWork("research-installation-data-deletion", ExistingWorkPolicy.KEEP, request)
}

/**
 * installationId reads enrollment state on each call, not once here. stopUploads
 * blocks its thread until the cancellation finishes, because result.get() waits on the operation.
 */
internal fun researchDataDeletion(
    context: Context,
    store: ResearchDeletionStore = ResearchDeletionStore(context),
    sharing: ResearchSharingStore = ResearchSharingStore(context),
    enrollment: ResearchEnrollmentStore = ResearchEnrollmentStore(context)
): ResearchDataDeletion = ResearchDataDeletion(
    store = store,
    installationId = { enrollment.state.value.installationId },
    token = enrollment::installationToken,
    declineUploads = { sharing.setConsent(ResearchUploadConsentDecision.DECLINED) },
    stopUploads = {
        ResearchUploadRepository(context).pause()
        ResearchUploadScheduler(context).cancelAll().result.get()
    },
    clearEnrollment = enrollment::clear,
    requestDeletion = ResearchUploadApi()::requestDataDeletion,
    schedule = { enqueueResearchDeletion(context) }
)
