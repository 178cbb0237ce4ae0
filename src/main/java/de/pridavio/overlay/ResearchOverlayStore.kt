package de.pridavio.overlay

import android.content.ContentResolver
import android.database.sqlite.SQLiteConstraintException
import android.net.Uri
import androidx.room.withTransaction
import de.pridavio.data.local.RoadSurfaceDatabase
import de.pridavio.data.local.entity.RideResearchOverlayEntity
import de.pridavio.data.local.entity.RideResearchOverlayWindowEntity
import de.pridavio.export.EXPORT_FORMAT_VERSION
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Imports research overlays: a ZIP holding manifest.json and windows.csv (see the README),
 * checked against the stored ride before anything is written.
 */
class ResearchOverlayStore(
    private val database: RoadSurfaceDatabase,
    private val contentResolver: ContentResolver,
) {
    private val dao get() = database.rideResearchOverlayDao()

    fun observeForRide(rideId: String): Flow<List<RideResearchOverlayEntity>> = dao.observeForRide(rideId)

    /**
     * Null when no overlay has this id.
     */
    suspend fun windows(overlayId: String): List<ResearchOverlayWindow>? {
        if (dao.findById(overlayId) == null) return null
        return dao.findWindows(overlayId).map { window ->
            ResearchOverlayWindow(
                sourceWindowIndex = window.sourceWindowIndex,
                windowStartSeconds = window.windowStartSeconds,
                windowEndSeconds = window.windowEndSeconds,
                activityClass = window.activityClass,
                activityProvenance = window.activityProvenance,
                qualityFlags = window.qualityFlags,
            )
        }
    }

    /**
     * Reads and checks the artifact for this ride; nothing is stored.
     */
    suspend fun prepare(uri: Uri, rideId: String): OverlayImportPreview = withContext(Dispatchers.IO) {
        try {
            val bytes = try {
                contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } catch (error: IOException) {
                null
            } ?: throw OverlayValidationException(OverlayImportStatus.INVALID_ARTIFACT, "The artifact could not be read")
            val artifactHash = sha256(bytes)
            val fingerprintRow = database.rideDao().findFingerprintRow(rideId)
                ?: throw OverlayValidationException(OverlayImportStatus.RIDE_NOT_FOUND, "Ride $rideId was not found")
            val entries = unzip(bytes)
            val manifest = parseManifest(entries[MANIFEST_ENTRY] ?: invalid("$MANIFEST_ENTRY is missing"))
            if (manifest.formatVersion != FORMAT_VERSION || manifest.analysisContractVersion != ANALYSIS_CONTRACT_VERSION ||
                manifest.sourceExportFormatVersion != EXPORT_FORMAT_VERSION || manifest.sourceRideFingerprintAlgorithm != FINGERPRINT_ALGORITHM
            ) {
                throw OverlayValidationException(
                    OverlayImportStatus.UNSUPPORTED_FORMAT,
                    "Unsupported format ${manifest.formatVersion}, contract ${manifest.analysisContractVersion}, " +
                        "export format ${manifest.sourceExportFormatVersion}, fingerprint ${manifest.sourceRideFingerprintAlgorithm}",
                )
            }
            if (manifest.rideId != rideId || manifest.sourceRideFingerprint != RideContentFingerprint.calculate(fingerprintRow)) {
                throw OverlayValidationException(OverlayImportStatus.SOURCE_MISMATCH, "The artifact was made for other ride content")
            }
            val windows = parseWindows(entries[WINDOWS_ENTRY] ?: invalid("$WINDOWS_ENTRY is missing"))
            if (windows.size != manifest.windowCount) invalid("windowCount ${manifest.windowCount} but ${windows.size} windows")
            if (dao.findByArtifactHash(artifactHash) != null) {
                throw OverlayValidationException(OverlayImportStatus.DUPLICATE, "This artifact is already imported")
            }
            if (dao.findById(manifest.overlayId) != null) {
                throw OverlayValidationException(OverlayImportStatus.OVERLAY_ID_CONFLICT, "Another artifact uses overlay id ${manifest.overlayId}")
            }
            OverlayImportPreview(
                OverlayImportStatus.MATCHED,
                ResearchOverlayArtifact(artifactHash, manifest, windows),
                "The artifact matches this ride (${windows.size} windows)",
            )
        } catch (error: OverlayValidationException) {
            OverlayImportPreview(error.result, null, error.message.orEmpty())
        }
    }

    /**
     * Stores the overlay and its windows in one transaction; a preview that is not importable
     * answers its own status.
     */
    suspend fun commit(preview: OverlayImportPreview): OverlayImportStatus {
        val artifact = preview.artifact
        if (!preview.importable || artifact == null) return preview.status
        val manifest = artifact.manifest
        return try {
            database.withTransaction {
                when {
                    dao.findByArtifactHash(artifact.artifactHash) != null -> OverlayImportStatus.DUPLICATE
                    dao.findById(manifest.overlayId) != null -> OverlayImportStatus.OVERLAY_ID_CONFLICT
                    else -> {
                        dao.insertOverlay(
                            RideResearchOverlayEntity(
                                overlayId = manifest.overlayId,
                                rideId = manifest.rideId,
                                artifactHash = artifact.artifactHash,
                                rideExportSha256 = manifest.rideExportSha256,
                                formatVersion = manifest.formatVersion,
                                analysisContractVersion = manifest.analysisContractVersion,
                                analysisType = manifest.analysisType,
                                analysisMethod = manifest.analysisMethod,
                                analysisPipelineVersion = manifest.analysisPipelineVersion,
                                sourceExportFormatVersion = manifest.sourceExportFormatVersion,
                                sourcePlatform = manifest.sourcePlatform,
                                timeBasis = manifest.timeBasis,
                                timeWindowSemantics = manifest.timeWindowSemantics,
                                createdAt = manifest.createdAt,
                                importedAtEpochMillis = System.currentTimeMillis(),
                                sourceRideFingerprint = manifest.sourceRideFingerprint,
                                sourceRideFingerprintAlgorithm = manifest.sourceRideFingerprintAlgorithm,
                                windowCount = manifest.windowCount,
                                provenance = manifest.provenance,
                            ),
                        )
                        dao.insertWindows(
                            artifact.windows.map { window ->
                                RideResearchOverlayWindowEntity(
                                    overlayId = manifest.overlayId,
                                    windowStartSeconds = window.windowStartSeconds,
                                    windowEndSeconds = window.windowEndSeconds,
                                    sourceWindowIndex = window.sourceWindowIndex,
                                    activityClass = window.activityClass,
                                    activityProvenance = window.activityProvenance,
                                    qualityFlags = window.qualityFlags,
                                )
                            },
                        )
                        OverlayImportStatus.MATCHED
                    }
                }
            }
        } catch (error: SQLiteConstraintException) {
            // E.g. the ride was deleted since the preview; the transaction leaves nothing behind.
            OverlayImportStatus.CONFLICT
        }
    }

    /**
     * Removes the overlay; its windows go with it by cascade.
     */
    suspend fun delete(overlayId: String): Boolean = dao.deleteById(overlayId) > 0

    private fun unzip(bytes: ByteArray): Map<String, String> {
        val entries = mutableMapOf<String, String>()
        try {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (!entry.isDirectory) entries[entry.name] = zip.readBytes().toString(Charsets.UTF_8)
                }
            }
        } catch (error: IOException) {
            invalid("The artifact is not a readable ZIP file")
        }
        return entries
    }

    private fun parseManifest(text: String): ResearchOverlayManifest = try {
        val json = JSONObject(text)
        ResearchOverlayManifest(
            overlayId = json.getString("overlayId"),
            rideId = json.getString("rideId"),
            rideExportSha256 = json.getString("rideExportSha256"),
            formatVersion = json.getInt("formatVersion"),
            analysisContractVersion = json.getInt("analysisContractVersion"),
            analysisType = json.getString("analysisType"),
            analysisMethod = json.getString("analysisMethod"),
            analysisPipelineVersion = json.getString("analysisPipelineVersion"),
            sourceExportFormatVersion = json.getInt("sourceExportFormatVersion"),
            sourcePlatform = json.getString("sourcePlatform"),
            timeBasis = json.getString("timeBasis"),
            timeWindowSemantics = json.getString("timeWindowSemantics"),
            createdAt = json.getString("createdAt"),
            sourceRideFingerprint = json.getString("sourceRideFingerprint"),
            sourceRideFingerprintAlgorithm = json.getString("sourceRideFingerprintAlgorithm"),
            windowCount = json.getInt("windowCount"),
            provenance = json.getString("provenance"),
        )
    } catch (error: JSONException) {
        invalid("Malformed $MANIFEST_ENTRY: ${error.message}")
    }

    private fun parseWindows(text: String): List<ResearchOverlayWindow> {
        val rows = CsvContract.parse(text)
        if (rows.firstOrNull() != WINDOWS_HEADER) invalid("$WINDOWS_ENTRY must start with the header ${WINDOWS_HEADER.joinToString(",")}")
        val windows = rows.drop(1).mapIndexed { index, row ->
            val line = index + 2
            if (row.size != WINDOWS_HEADER.size) invalid("$WINDOWS_ENTRY line $line has ${row.size} cells")
            val start = row[1].toDoubleOrNull()?.takeIf { it.isFinite() } ?: invalid("$WINDOWS_ENTRY line $line: bad window_start_seconds")
            val end = row[2].toDoubleOrNull()?.takeIf { it.isFinite() } ?: invalid("$WINDOWS_ENTRY line $line: bad window_end_seconds")
            if (end <= start) invalid("$WINDOWS_ENTRY line $line: window ends before it starts")
            ResearchOverlayWindow(
                sourceWindowIndex = if (row[0].isEmpty()) null else row[0].toIntOrNull() ?: invalid("$WINDOWS_ENTRY line $line: bad source_window_index"),
                windowStartSeconds = start,
                windowEndSeconds = end,
                activityClass = row[3],
                activityProvenance = row[4],
                qualityFlags = row[5],
            )
        }
        // The stored windows are keyed by overlay and start time.
        if (windows.distinctBy { it.windowStartSeconds }.size != windows.size) invalid("$WINDOWS_ENTRY has two windows with the same start")
        return windows
    }

    private fun invalid(message: String): Nothing = throw OverlayValidationException(OverlayImportStatus.INVALID_ARTIFACT, message)

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(separator = "") { byte -> "%02x".format(byte) }

    companion object {
        const val MANIFEST_ENTRY = "manifest.json"
        const val WINDOWS_ENTRY = "windows.csv"
        const val FORMAT_VERSION = 1
        const val ANALYSIS_CONTRACT_VERSION = 1
        const val FINGERPRINT_ALGORITHM = "ride-content-fingerprint-v1"
        val WINDOWS_HEADER = listOf(
            "source_window_index",
            "window_start_seconds",
            "window_end_seconds",
            "activity_class",
            "activity_provenance",
            "quality_flags",
        )
    }
}
