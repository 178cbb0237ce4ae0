/*
 * Uploads one locally recorded research artifact, named by the input id, through a server
 * initialize, file upload and complete handshake. Each step is written to the upload row through
 * the DAO. The sharing setting is checked again between network steps, so turning it off parks the
 * row as PAUSED and ends with success instead of going on. API errors lead to retry when transient
 * and to failure otherwise.
 */
package de.pridavio.upload

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import de.pridavio.data.local.RoadSurfaceDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class ResearchUploadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A missing id is a failure. A row that no longer exists is a success, so WorkManager does
        // not schedule it again.
        val localUploadId = inputData.getString(KEY_LOCAL_UPLOAD_ID) ?: return@withContext Result.failure()
        val dao = RoadSurfaceDatabase.getInstance(applicationContext).researchUploadDao()
        val sharingStore = ResearchSharingStore(applicationContext)
        val enrollmentStore = ResearchEnrollmentStore(applicationContext)
        val upload = dao.findById(localUploadId) ?: return@withContext Result.success()

        // Checked before any network work, so a disallowed upload never contacts the server.
        if (!sharingStore.isAutomaticUploadAllowedNow()) {
            dao.updateState(localUploadId, "PAUSED", 0, null, null, null, null, null)
            return@withContext Result.success()
        }

        // Without an enrollment token the row is marked FAILED and not retried.
        val installationToken = enrollmentStore.installationToken()
            ?: run {
                dao.updateState(localUploadId, "FAILED", 0, null, null, null, null, "ENROLLMENT_REQUIRED")
                return@withContext Result.failure()
            }
        val artifact = File(upload.artifactPath)
        // The file must exist and match its recorded size exactly. A truncated or replaced
        // artifact is never sent.
        if (!artifact.isFile || artifact.length() != upload.artifactSizeBytes) {
            dao.updateState(localUploadId, "FAILED", 0, null, null, null, null, "LOCAL_ARTIFACT_MISSING")
            return@withContext Result.failure()
        }

        val api = ResearchUploadApi()
        val attemptAt = System.currentTimeMillis()
        try {
            dao.updateState(localUploadId, "INITIALIZING", 1, attemptAt, null, null, null, null)
            val initialization = api.initialize(installationToken, upload)
            // Sharing may have been revoked while talking to the server; stop between steps if so.
            if (!sharingStore.isAutomaticUploadAllowedNow()) {
                dao.updateState(localUploadId, "PAUSED", 0, attemptAt, null, null, null, null)
                return@withContext Result.success()
            }
            when (initialization) {
                is UploadInitialization.AlreadyExists -> {
                    // The server already has this upload, so its status is mapped to a local
                    // state. An unmapped status throws inside the try, and the catch below turns
                    // it into RETRY_PENDING with a retry.
                    val state = localStateForServerStatus(initialization.status)
                        ?: throw ResearchApiException("SERVER_UPLOAD_NOT_READY", transient = true)
                    dao.updateState(localUploadId, state.name, 0, attemptAt, System.currentTimeMillis(), initialization.uploadId, initialization.status, null)
                    Result.success()
                }
                is UploadInitialization.UploadRequired -> {
                    dao.updateState(localUploadId, "UPLOADING", 0, attemptAt, null, initialization.uploadId, initialization.status, null)
                    if (!sharingStore.isAutomaticUploadAllowedNow()) {
                        dao.updateState(localUploadId, "PAUSED", 0, attemptAt, null, null, null, null)
                        return@withContext Result.success()
                    }
                    api.uploadFile(initialization.uploadUrl, initialization.uploadHeaders, artifact)
                    if (!sharingStore.isAutomaticUploadAllowedNow()) {
                        // The file is already sent here, so the server upload id and the STORED
                        // status are kept on the paused row.
                        dao.updateState(localUploadId, "PAUSED", 0, attemptAt, null, initialization.uploadId, "STORED", null)
                        return@withContext Result.success()
                    }
                    dao.updateState(localUploadId, "COMPLETING", 0, attemptAt, null, initialization.uploadId, "STORED", null)
                    val status = api.complete(installationToken, initialization.uploadId)
                    // Only these two statuses are accepted after completion. Any other status is
                    // treated as transient and ends in RETRY_PENDING.
                    if (status.status != "PENDING_VALIDATION" && status.status != "VALIDATED") {
                        throw ResearchApiException("UNEXPECTED_SERVER_STATUS", transient = true)
                    }
                    val state = localStateForServerStatus(status.status)
                        ?: throw ResearchApiException("UNEXPECTED_SERVER_STATUS", transient = true)
                    dao.updateState(localUploadId, state.name, 0, attemptAt, System.currentTimeMillis(), status.uploadId, status.status, status.lastErrorCode)
                    Result.success()
                }
            }
        } catch (error: ResearchApiException) {
            // Revoked sharing takes priority over how the error is classified. Exception types
            // other than ResearchApiException are not caught here.
            if (!sharingStore.isAutomaticUploadAllowedNow()) {
                dao.updateState(localUploadId, "PAUSED", 0, attemptAt, null, null, null, null)
                Result.success()
            } else if (error.transient) {
                // The error code is stored on the row. Result.retry hands rescheduling and backoff
                // to WorkManager.
                dao.updateState(localUploadId, "RETRY_PENDING", 0, attemptAt, null, null, null, error.errorCode)
                Result.retry()
            } else {
                dao.updateState(localUploadId, "FAILED", 0, attemptAt, null, null, null, error.errorCode)
                Result.failure()
            }
        }
    }

    companion object {
        /**
         * Input-data key that callers must fill with the local upload id. Without it the work
         * fails at once.
         */
        const val KEY_LOCAL_UPLOAD_ID = "local_upload_id"
    }
}
