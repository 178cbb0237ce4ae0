/*
 * Turns finished rides and static sensor checks into research upload records. Each export is
 * copied into a private queue directory under its SHA-256 name, stored as a row and handed to the
 * scheduler while sharing is allowed. The same sharing check drives pausing and resuming queued
 * work. Rows are de-duplicated by source id and by content hash. A process-wide mutex serialises
 * preparation so concurrent callers cannot queue one source twice.
 */
package de.pridavio.upload

import android.content.Context
import de.pridavio.data.local.RoadSurfaceDatabase
import de.pridavio.data.local.dao.ResearchUploadDao
import de.pridavio.data.local.entity.ResearchUploadEntity
import de.pridavio.export.RideExporter
import de.pridavio.staticcheck.StaticCheckExporter
import de.pridavio.staticcheck.StaticCheckStore
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ResearchUploadRepository(
    private val context: Context,
    private val database: RoadSurfaceDatabase = RoadSurfaceDatabase.getInstance(context),
    private val sharingStore: ResearchSharingStore = ResearchSharingStore(context),
    private val enrollmentStore: ResearchEnrollmentStore = ResearchEnrollmentStore(context),
    private val scheduler: ResearchUploadScheduler = ResearchUploadScheduler(context),
) {
    private val dao: ResearchUploadDao = database.researchUploadDao()
    val uploads: Flow<List<ResearchUploadEntity>> = dao.observeAll()

    /**
     * Returns null when sharing is not allowed now, the installation is not enrolled, or a row
     * already exists for this ride. The check and the insert both run under the shared mutex, so
     * no second caller can slip in between them.
     */
    suspend fun queueRideIfEligible(rideId: String): ResearchUploadEntity? = withContext(Dispatchers.IO) {
        preparationMutex.withLock {
            if (!canPrepare()) return@withContext null
            if (dao.countForSource(ResearchArtifactType.RIDE_EXPORT.name, rideId) > 0) return@withContext null
            val export = RideExporter(context, database).export(rideId)
            persistAndSchedule(ResearchArtifactType.RIDE_EXPORT, rideId, export.file, null)
        }
    }

    suspend fun queueStaticCheckIfEligible(checkId: String): ResearchUploadEntity? = withContext(Dispatchers.IO) {
        preparationMutex.withLock {
            if (!canPrepare()) return@withContext null
            if (dao.countForSource(ResearchArtifactType.STATIC_SENSOR_CHECK.name, checkId) > 0) return@withContext null
            val exportFile = StaticCheckExporter(context, StaticCheckStore(database)).export(checkId)
            persistAndSchedule(ResearchArtifactType.STATIC_SENSOR_CHECK, checkId, exportFile, null)
        }
    }

    /**
     * Ignores consent and enrollment and just counts ids without a row. For example, 3 exportable
     * rides with 1 already queued plus 2 unqueued checks gives 2 + 2 = 4.
     */
    suspend fun countExistingEligible(): Int = withContext(Dispatchers.IO) {
        val rides = database.rideDao().findExportableRideIds().count {
            dao.countForSource(ResearchArtifactType.RIDE_EXPORT.name, it) == 0
        }
        val checks = database.staticSensorCheckDao().findAllIds().count {
            dao.countForSource(ResearchArtifactType.STATIC_SENSOR_CHECK.name, it) == 0
        }
        rides + checks
    }

    /**
     * Each item calls the single-item method, which re-checks eligibility and takes the mutex
     * itself. A thrown exception only leaves that item uncounted. The backfill decision is stored
     * after both loops, even when nothing was queued.
     */
    suspend fun queueExisting(): Int = withContext(Dispatchers.IO) {
        if (!canPrepare()) return@withContext 0
        val rideIds = database.rideDao().findExportableRideIds()
        var queued = 0
        for (rideId in rideIds) {
            if (runCatching { queueRideIfEligible(rideId) }.getOrNull() != null) queued++
        }
        val checkIds = database.staticSensorCheckDao().findAllIds()
        for (checkId in checkIds) {
            if (runCatching { queueStaticCheckIfEligible(checkId) }.getOrNull() != null) queued++
        }
        sharingStore.setHistoricalDecision(HistoricalUploadDecision.BACKFILL_ACCEPTED)
        queued
    }

    /**
     * Scheduled work is cancelled before pending rows are marked paused.
     */
    suspend fun pause() {
        scheduler.cancelAll()
        dao.pausePending()
    }

    /**
     * Re-enqueues every row the DAO reports as schedulable, keyed by its local id and hash. This
     * is how rows stored as PAUSED get scheduled later.
     */
    suspend fun resume() {
        if (!canPrepare()) return
        dao.findSchedulable().forEach { scheduler.enqueue(it.localUploadId, it.artifactSha256) }
    }

    suspend fun reconcileConsentState() {
        if (sharingStore.isAutomaticUploadAllowedNow()) resume() else pause()
    }

    /**
     * Needs an installation token. Server entries whose status has no local mapping are skipped.
     * The result is the sum of rows the DAO reports as updated.
     */
    suspend fun refreshServerStatuses(): Int = withContext(Dispatchers.IO) {
        if (!canPrepare()) return@withContext 0
        val token = enrollmentStore.installationToken() ?: return@withContext 0
        var updated = 0
        for (status in ResearchUploadApi().listUploads(token)) {
            val local = localStateForServerStatus(status.status) ?: continue
            updated += dao.updateServerStatus(status.uploadId, local.name, status.status, status.lastErrorCode)
        }
        updated
    }

    private fun canPrepare(): Boolean =
        sharingStore.isAutomaticUploadAllowedNow() &&
            enrollmentStore.state.value.enrolled

    private suspend fun persistAndSchedule(
        type: ResearchArtifactType,
        sourceEntityId: String,
        file: File,
        sourceFingerprint: String?,
    ): ResearchUploadEntity {
        // Throws IllegalArgumentException when the exporter produced no file or an empty one.
        require(file.isFile && file.length() > 0L) { "Versioned research artifact was not created." }
        val immutable = immutableUploadCopy(file)
        val sha256 = sha256(immutable)
        // Identical content returns the existing row, even if it was queued for another source or
        // type.
        dao.findBySha256(sha256)?.let { return it }
        // Read again here rather than reused from the caller's check. Rows made while sharing is
        // off start PAUSED and are not scheduled.
        val nowAllowed = sharingStore.isAutomaticUploadAllowedNow()
        val entity = ResearchUploadEntity(
            localUploadId = UUID.randomUUID().toString(),
            artifactType = type.name,
            sourceEntityId = sourceEntityId,
            artifactSha256 = sha256,
            artifactPath = immutable.absolutePath,
            artifactSizeBytes = immutable.length(),
            sourceFingerprint = sourceFingerprint,
            state = if (nowAllowed) "QUEUED" else "PAUSED",
            attemptCount = 0,
            createdAt = System.currentTimeMillis(),
            lastAttemptAt = null,
            uploadedAt = null,
            serverUploadId = null,
            serverStatus = null,
            lastErrorCode = null,
        )
        val insertedRow = dao.insertIfAbsent(entity)
        // A result of -1 is treated as a conflicting row, so the row stored under this hash is
        // returned instead.
        if (insertedRow == -1L) {
            return dao.findBySha256(sha256) ?: error("Artifact queue conflict")
        }
        if (nowAllowed) scheduler.enqueue(entity.localUploadId, sha256)
        return entity
    }

    // Copies the artifact into the private queue directory under a name derived from its SHA-256.
    private fun immutableUploadCopy(source: File): File {
        val directory = File(context.filesDir, "research_upload_queue")
        check(directory.isDirectory || directory.mkdirs()) {
            "Private research upload directory could not be created."
        }
        // A random temporary name keeps parallel copies apart. copyTo throws if the target already
        // exists.
        val temporary = File(directory, "${UUID.randomUUID()}.tmp")
        source.copyTo(temporary)
        check(temporary.isFile && temporary.length() > 0L) { "Immutable research upload copy was not created." }
        val sha256 = sha256(temporary)
        val target = File(directory, immutableFileName(sha256))
        // A file already present under this hash must match in length and digest. The temporary
        // copy is then dropped and the existing file reused.
        if (target.exists()) {
            check(target.length() == temporary.length() && sha256(target) == sha256) {
                "Immutable research artifact conflict."
            }
            temporary.delete()
            return target
        }
        // Renaming inside the same directory makes the file appear under its final name in one
        // step.
        check(temporary.renameTo(target)) { "Immutable research upload copy could not be finalized." }
        return target
    }

    companion object {
        /**
         * Lives in the companion, so every repository instance in the process shares one lock.
         */
        private val preparationMutex = Mutex()

        internal fun immutableFileName(sha256: String): String = "$sha256.zip"

        /**
         * Reads the file in DEFAULT_BUFFER_SIZE chunks, so memory use does not grow with file
         * size.
         */
        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use {
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = it.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
            // string.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
