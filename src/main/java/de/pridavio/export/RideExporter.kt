/*
 * Exports one finished ride from the local database into a ZIP archive in the app's private files
 * directory. The archive holds a JSON manifest, a sensor CSV and a location CSV.
 * RideExporter.export first checks the ride's status and counts the expected rows. It then reads
 * metadata and diagnostics and streams both sample cursors into a temporary archive on the IO
 * dispatcher, reporting progress through onProgress. After the archive is closed, exported row
 * counts go to validateExportCounts, and the temporary file is moved to its final name. Any
 * exception deletes the temporary file and reaches the caller as a RideExportException.
 */
package de.pridavio.export

import android.content.Context
import android.database.Cursor
import android.os.Build
import de.pridavio.data.local.RoadSurfaceDatabase
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * The clock is injectable so the manifest's export time can be fixed. The directory name selects a
 * subfolder of the app's files directory.
 */
class RideExporter(
    context: Context,
    private val database: RoadSurfaceDatabase,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
    exportDirectoryName: String = EXPORT_DIRECTORY_NAME,
) {
    /**
     * Resolved once at construction; the directory itself is only created on demand inside export.
     */
    private val exportDirectory = File(context.filesDir, exportDirectoryName)

    suspend fun export(
        rideId: String,
        onProgress: (ExportProgress) -> Unit = {},
    ): RideExportResult = coroutineScope {
        // The async block is awaited at once, so the blocking database and file work runs on the
        // IO dispatcher while the caller simply suspends; exceptions thrown inside propagate out
        // of coroutineScope.
        async(Dispatchers.IO) {
            val ride = database.rideDao().findById(rideId)
                ?: throw RideExportException("Ride $rideId does not exist.")
            // RECORDING is rejected before the allow-list check only to give it its own message;
            // any other unlisted status, for example PENDING, falls to the next check.
            if (ride.status == "RECORDING") {
                throw RideExportException("Active recording cannot be exported.")
            }
            if (ride.status !in EXPORTABLE_STATUSES) {
                throw RideExportException("Ride status ${ride.status} cannot be exported.")
            }
            // Counted before any file is written. Rows added or removed between this count and the
            // cursor reads make the exported counts differ from these figures.
            val expected = ExportCounts(
                database.sensorSampleDao().countForRide(rideId),
                database.locationSampleDao().countForRide(rideId),
            )
            // The clock is read once, so the manifest carries a single export time.
            val exportedAtEpochMillis = nowEpochMillis()
            val sensorMetadata = database.rideSensorMetadataDao().findForRide(rideId)
            val rideDiagnosticsSnapshot = database.rideDiagnosticsDao().findForRide(rideId)
            val sensorDeliveryDiagnostics = database.sensorDeliveryDiagnosticDao()
                .findForRide(rideId)
            // mkdirs returns false when the directory already exists, so the isDirectory test
            // separates that case from a real creation failure.
            if (!exportDirectory.mkdirs() && !exportDirectory.isDirectory) {
                throw RideExportException("Private export directory could not be created.")
            }
            // The name depends only on start time and id, so exporting the same ride twice targets
            // the same file, which the replacing move overwrites.
            val targetFile = File(exportDirectory, exportFileName(ride.startedAtEpochMillis, ride.id))
            // The archive is written to a temporary file and only promoted once the counts match.
            val temporaryFile = File.createTempFile(
                targetFile.nameWithoutExtension,
                ".zip.tmp",
                exportDirectory,
            )
            try {
                // use closes the stream, which finishes the ZIP, before the counts are checked and
                // the file is moved; the block yields the sensor and location statistics as a
                // pair.
                val statistics = ZipOutputStream(temporaryFile.outputStream().buffered()).use { zip ->
                    zip.writeTextEntry(
                        MANIFEST_FILE_NAME,
                        buildManifestJson(
                            ride,
                            expected,
                            exportedAtEpochMillis,
                            sensorMetadata,
                            rideDiagnosticsSnapshot,
                            sensorDeliveryDiagnostics,
                            Build.VERSION.RELEASE,
                        ),
                    )
                    val sensor = writeSensorCsv(zip, rideId, expected, onProgress)
                    val location = writeLocationCsv(
                        zip = zip,
                        rideId = rideId,
                        expected = expected,
                        sensorRows = sensor.rows,
                        onProgress = onProgress,
                    )
                    sensor to location
                }
                // Only data lines carry rows, so these counts exclude the two header lines.
                val exported = ExportCounts(statistics.first.rows, statistics.second.rows)
                validateExportCounts(expected, exported)
                promoteCompletedFile(temporaryFile, targetFile)
                RideExportResult(
                    targetFile,
                    expected,
                    exported,
                    statistics.first.bytes,
                    statistics.second.bytes,
                )
            } catch (exception: Exception) {
                temporaryFile.delete()
                // Export errors pass through unchanged; any other exception is wrapped with its
                // message and kept as the cause.
                if (exception is RideExportException) throw exception
                throw RideExportException("Ride export failed: ${exception.message}", exception)
            }
        }.await()
    }

    /**
     * Writes the sensor entry: the header's byte count seeds the running statistics, and each
     * cursor row is forced to one row before being added.
     */
    private fun writeSensorCsv(
        zip: ZipOutputStream,
        rideId: String,
        expected: ExportCounts,
        onProgress: (ExportProgress) -> Unit,
    ): CsvStats {
        zip.putNextEntry(ZipEntry(SENSOR_FILE_NAME))
        var statistics = zip.writeCsvLine(SENSOR_CSV_HEADER)
        database.sensorSampleDao().exportCursor(rideId).use { cursor ->
            val columns = SensorColumns(cursor)
            while (cursor.moveToNext()) {
                // Each data line counts as exactly one row.
                statistics = statistics.plus(
                    zip.writeCsvLine(
                        csvRow(
                            listOf(
                                cursor.getLong(columns.id).toString(),
                                cursor.getString(columns.rideId),
                                cursor.getInt(columns.sensorType).toString(),
                                cursor.getLong(columns.timestamp).toString(),
                                cursor.getInt(columns.valueCount).toString(),
                                cursor.getFloat(columns.value0).toString(),
                                cursor.getFloat(columns.value1).toString(),
                                cursor.getFloat(columns.value2).toString(),
                                cursor.nullableFloatString(columns.value3),
                                cursor.nullableFloatString(columns.value4),
                                cursor.getInt(columns.accuracy).toString(),
                                "ANDROID_SENSOR_STATUS",
                            ),
                        ),
                    ).copy(rows = 1L),
                )
                // Fires at each multiple of 10,000 rows; the location count is reported as 0
                // because that entry has not started.
                if (statistics.rows % PROGRESS_INTERVAL == 0L) {
                    onProgress(
                        ExportProgress(statistics.rows, expected.sensorSamples, 0, expected.locationSamples),
                    )
                }
            }
        }
        zip.closeEntry()
        // Final report after the loop, so a last partial batch such as 25,300 rows is still
        // reported.
        onProgress(ExportProgress(statistics.rows, expected.sensorSamples, 0, expected.locationSamples))
        return statistics
    }

    /**
     * Runs after writeSensorCsv, whose finished row count is passed in so every location progress
     * report shows the sensor phase as done.
     */
    private fun writeLocationCsv(
        zip: ZipOutputStream,
        rideId: String,
        expected: ExportCounts,
        sensorRows: Long,
        onProgress: (ExportProgress) -> Unit,
    ): CsvStats {
        zip.putNextEntry(ZipEntry(LOCATION_FILE_NAME))
        var statistics = zip.writeCsvLine(LOCATION_CSV_HEADER)
        database.locationSampleDao().exportCursor(rideId).use { cursor ->
            val columns = LocationColumns(cursor)
            // Nullable columns go through the helpers and stay null in the list, and is_mock
            // stored as an integer becomes "true" for any nonzero value.
            while (cursor.moveToNext()) {
                // Each data line counts as exactly one row.
                statistics = statistics.plus(
                    zip.writeCsvLine(
                        csvRow(
                            listOf(
                                cursor.getLong(columns.id).toString(),
                                cursor.getString(columns.rideId),
                                cursor.getDouble(columns.latitude).toString(),
                                cursor.getDouble(columns.longitude).toString(),
                                cursor.nullableFloatString(columns.speed),
                                cursor.nullableFloatString(columns.speedAccuracy),
                                cursor.nullableFloatString(columns.horizontalAccuracy),
                                cursor.getLong(columns.epochTime).toString(),
                                cursor.getLong(columns.elapsedTime).toString(),
                                cursor.nullableDoubleString(columns.elapsedUncertainty),
                                cursor.nullableString(columns.provider),
                                (cursor.getInt(columns.isMock) != 0).toString(),
                            ),
                        ),
                    ).copy(rows = 1L),
                )
                // Same 10,000-row cadence as the sensor entry, now keyed on location rows.
                if (statistics.rows % PROGRESS_INTERVAL == 0L) {
                    onProgress(
                        ExportProgress(sensorRows, expected.sensorSamples, statistics.rows, expected.locationSamples),
                    )
                }
            }
        }
        zip.closeEntry()
        onProgress(ExportProgress(sensorRows, expected.sensorSamples, statistics.rows, expected.locationSamples))
        return statistics
    }

    companion object {
        const val EXPORT_DIRECTORY_NAME = "exports"
        /**
         * RECORDING is deliberately absent; only these three statuses can be exported.
         */
        private val EXPORTABLE_STATUSES = setOf(
            "COMPLETED",
            "FAILED",
            "INTERRUPTED",
        )
        private const val PROGRESS_INTERVAL = 10_000L

        /**
         * Example in a UTC zone: start 0 ms and id "a1-b2_c3d4e5f6" filter to "a1b2c3d4e5f6", take
         * 8 gives "a1b2c3d4", producing "road-surface-ride-19700101-000000-a1b2c3d4.zip". The
         * timestamp uses the device's zone, so the same ride can get different names in different
         * zones. An id with no letters or digits becomes "unknown".
         */
        fun exportFileName(startedAtEpochMillis: Long, rideId: String): String {
            val startedAt = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
                .withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(startedAtEpochMillis))
            val idPrefix = rideId.filter(Char::isLetterOrDigit).take(8).ifEmpty { "unknown" }
            return "road-surface-ride-$startedAt-$idPrefix.zip"
        }
    }
}

/**
 * Writes a complete entry in one call, encoded as UTF-8.
 */
private fun ZipOutputStream.writeTextEntry(name: String, text: String) {
    putNextEntry(ZipEntry(name))
    write(text.toByteArray(Charsets.UTF_8))
    closeEntry()
}

/**
 * Appends CRLF and counts bytes after UTF-8 encoding, so a multibyte character adds more than one
 * byte to the total.
 */
private fun ZipOutputStream.writeCsvLine(line: String): CsvStats {
    val bytes = "$line\r\n".toByteArray(Charsets.UTF_8)
    write(bytes)
    return CsvStats(bytes = bytes.size.toLong())
}

/**
 * Attempts an atomic replacing move first so the final name only ever refers to a whole archive.
 */
private fun promoteCompletedFile(temporaryFile: File, finalFile: File) {
    try {
        Files.move(
            temporaryFile.toPath(),
            finalFile.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    } catch (_: AtomicMoveNotSupportedException) {
        // File system cannot move atomically; fall back to a plain replacing move.
        Files.move(temporaryFile.toPath(), finalFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}

/**
 * isNull is checked first so a NULL column yields null rather than whatever the cursor returns for
 * it; the float and double helpers below follow the same rule.
 */
private fun Cursor.nullableString(index: Int): String? =
    if (isNull(index)) null else getString(index)

private fun Cursor.nullableFloatString(index: Int): String? =
    if (isNull(index)) null else getFloat(index).toString()

private fun Cursor.nullableDoubleString(index: Int): String? =
    if (isNull(index)) null else getDouble(index).toString()
