/*
 * Schedules one ResearchUploadWorker per artifact through WorkManager, gated by the sharing
 * store's automatic-upload check. The work is unique per SHA-256 hash and tagged, so cancelAll can
 * drop every scheduled upload at once.
 */
package de.pridavio.upload

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * WorkManager holds the work until the device is connected and neither battery nor storage is low.
 */
internal fun researchUploadConstraints(): Constraints = Constraints.Builder()
    .setRequiredNetworkType(NetworkType.CONNECTED)
    .setRequiresBatteryNotLow(true)
    .setRequiresStorageNotLow(true)
    .build()

internal class ResearchUploadScheduler(
    context: Context,
    private val sharingStore: ResearchSharingStore = ResearchSharingStore(context),
) {
    private val workManager = WorkManager.getInstance(context.applicationContext)

    fun enqueue(localUploadId: String, sha256: String): Boolean {
        // Returns false without scheduling when automatic upload is not allowed now. A true result
        // means the work was enqueued or already existed.
        if (!sharingStore.isAutomaticUploadAllowedNow()) return false
        val request = OneTimeWorkRequestBuilder<ResearchUploadWorker>()
            .setInputData(workDataOf(ResearchUploadWorker.KEY_LOCAL_UPLOAD_ID to localUploadId))
            .setConstraints(researchUploadConstraints())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_SECONDS, TimeUnit.SECONDS)
            .addTag(TAG)
            .build()
        // With KEEP, a request is ignored while unfinished work of the same name exists, so
        // enqueueing one hash twice yields a single worker.
        workManager.enqueueUniqueWork(workName(sha256), ExistingWorkPolicy.KEEP, request)
        return true
    }

    fun cancelAll(): Operation = workManager.cancelAllWorkByTag(TAG)

    companion object {
        const val TAG = "research-artifact-upload"
        // Exponential backoff starts here, so retries wait roughly 30, 60 and then 120 seconds.
        const val BACKOFF_SECONDS = 30L

        fun workName(sha256: String): String = "research-upload-$sha256"
    }
}
