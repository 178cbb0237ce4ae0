package de.pridavio.upload

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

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
 * installationId reads enrollment state on each call, not once here. stopAutomaticScheduling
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
    installationToken = enrollment::installationToken,
    pauseAndRevokeConsent = { sharing.setConsent(ResearchUploadConsentDecision.DECLINED) },
    stopAutomaticScheduling = {
        ResearchUploadRepository(context).pause()
        ResearchUploadScheduler(context).cancelAll().result.get()
    },
    clearEnrollment = enrollment::clear,
    deletionRequest = ResearchUploadApi()::requestDataDeletion,
    enqueueRemoteDeletion = { enqueueResearchDeletion(context) }
)
