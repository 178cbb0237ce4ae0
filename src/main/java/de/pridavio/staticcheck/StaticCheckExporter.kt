/*
 * Packages one stored static sensor check into a zip archive under the app's private files
 * directory, holding a JSON manifest and two CSV files. export loads the check through the store
 * and writes the three entries into a temporary file with writeEntry. It then reopens that file to
 * confirm the set of entry names, and finally moves it onto the final name. The sensor results CSV
 * joins each result row with metric rows that match on sensor type and metric name, while the
 * metrics CSV lists every metric row as stored. On any failure the temporary file is deleted and
 * the error is rethrown.
 */
package de.pridavio.staticcheck

import android.content.Context
import de.pridavio.data.local.RoadSurfaceDatabase
import de.pridavio.data.local.entity.StaticSensorCheckMetricEntity
import de.pridavio.data.local.entity.StaticSensorCheckSensorResultEntity
import de.pridavio.export.csvRow
import de.pridavio.export.jsonString
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class StaticCheckExporter(
    private val context: Context,
    private val store: StaticCheckStore = StaticCheckStore(RoadSurfaceDatabase.getInstance(context)),
    private val relativeDirectory: String = "static-check-exports",
) {
    suspend fun export(checkId: String): File {
        // An unknown id ends the export here with an IllegalStateException carrying the id, before
        // any file is touched.
        val stored = checkNotNull(store.find(checkId)) { "Static check not found: $checkId" }
        val directory = File(context.filesDir, relativeDirectory).apply { mkdirs() }
        val destination = File(
            directory,
            "static-sensor-check-${stored.check.completedAtEpochMillis}-${checkId.take(8)}.zip",
        )
        // The temporary file sits in the same directory as the destination, so the later move
        // stays on one file system.
        val temporary = File(directory, "${destination.name}.tmp")
        try {
            // use closes the stream, which writes the zip's central directory; ZipFile below can
            // only read the archive after that.
            ZipOutputStream(temporary.outputStream().buffered()).use { zip ->
                zip.writeEntry(STATIC_CHECK_MANIFEST) {
                    it.write(manifest(stored))
                }
                zip.writeEntry(STATIC_CHECK_SENSOR_RESULTS) {
                    writeSensorResults(it, stored.sensorResults, stored.metrics)
                }
                zip.writeEntry(STATIC_CHECK_METRICS) { writeMetrics(it, stored.metrics) }
            }
            ZipFile(temporary).use { zip ->
                val names = zip.entries().asSequence().map { it.name }.toSet()
                // Comparing sets means no entry may be missing and no extra entry may appear.
                check(names == setOf(STATIC_CHECK_MANIFEST, STATIC_CHECK_SENSOR_RESULTS, STATIC_CHECK_METRICS)) {
                    "Static-check export validation failed."
                }
            }
            // With ATOMIC_MOVE, the destination only ever holds a complete archive; if the file
            // system cannot move atomically, the thrown exception is handled by the catch below.
            Files.move(
                temporary.toPath(),
                destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (exception: Throwable) {
            // Catching Throwable also covers coroutine cancellation, so no partial temporary file
            // is left behind before the error propagates.
            temporary.delete()
            throw exception
        }
        temporary.delete()
        return destination
    }

    /**
     * Text values pass through jsonString, while numbers are inserted raw; createdAtEpochMillis
     * reuses the start time.
     */
    private fun manifest(stored: StoredStaticCheck): String {
        val check = stored.check
        return """
        {
          "artifactType": "STATIC_SENSOR_CHECK",
          "formatVersion": $STATIC_CHECK_EXPORT_VERSION,
          "staticSensorCheckFormatVersion": 1,
          "staticCheckId": ${jsonString(check.id)},
          "createdAtEpochMillis": ${check.startedAtEpochMillis},
          "startedAtEpochMillis": ${check.startedAtEpochMillis},
          "completedAtEpochMillis": ${check.completedAtEpochMillis},
          "requestedDurationSeconds": ${check.requestedDurationSeconds},
          "measuredDurationSeconds": ${check.measuredDurationSeconds},
          "deviceModel": ${jsonString(check.deviceModel)},
          "appVersion": ${jsonString(check.appVersion)},
          "captureSchemaVersion": ${check.captureSchemaVersion},
          "startThermalStatus": ${jsonString(check.startThermalStatus)},
          "endThermalStatus": ${jsonString(check.endThermalStatus)},
          "staticWindowRatio": ${check.staticWindowRatio},
          "classification": ${jsonString(check.classification)},
          "warningCodes": [${check.warningCodes.split(',').filter(String::isNotBlank).joinToString(",") { jsonString(it) }}],
          "sensorResultCount": ${stored.sensorResults.size},
          "metricCount": ${stored.metrics.size},
          "files": [${jsonString(STATIC_CHECK_MANIFEST)}, ${jsonString(STATIC_CHECK_SENSOR_RESULTS)}, ${jsonString(STATIC_CHECK_METRICS)}]
        }
        """.trimIndent() + "\n"
    }

    private fun writeSensorResults(
        output: BufferedWriter,
        rows: List<StaticSensorCheckSensorResultEntity>,
        metrics: List<StaticSensorCheckMetricEntity>,
    ) {
        // The header has 27 columns, and the list below must keep the same count and order; rows
        // end with CRLF.
        output.write(
            "sensor_type,available,sample_count,first_timestamp_nanos,last_timestamp_nanos," +
                "observed_duration_seconds,event_rate_hz,expected_sample_count,delivery_ratio,estimated_dropped_samples," +
                "max_gap_seconds,median_interval_seconds,p95_interval_seconds,p99_interval_seconds,burst_share," +
                "non_monotonic_timestamp_count,name,vendor,version,resolution,maximum_range," +
                "minimum_delay_microseconds,maximum_delay_microseconds,reporting_mode," +
                "fifo_reserved_event_count,fifo_maximum_event_count,wake_up_sensor\r\n",
        )
        rows.forEach { row ->
            output.write(
                csvRow(
                    listOf(
                        row.sensorType.toString(),
                        row.available.toString(),
                        row.sampleCount.toString(),
                        metrics.value(row, "delivery.first_timestamp_nanos")?.toLong()?.toString(),
                        metrics.value(row, "delivery.last_timestamp_nanos")?.toLong()?.toString(),
                        metrics.value(row, "delivery.observed_duration_seconds")?.toString(),
                        metrics.value(row, "delivery.event_rate_hz")?.toString(),
                        row.expectedSampleCount.toString(),
                        row.deliveryRatio.toString(),
                        row.estimatedDroppedSamples.toString(),
                        row.maxGapSeconds.toString(),
                        metrics.value(row, "delivery.median_interval_seconds")?.toString(),
                        row.p95IntervalSeconds.toString(),
                        row.p99IntervalSeconds.toString(),
                        row.burstShare.toString(),
                        metrics.value(row, "delivery.non_monotonic_timestamp_count")?.toInt()?.toString(),
                        row.name,
                        row.vendor,
                        row.version?.toString(),
                        row.resolution?.toString(),
                        row.maximumRange?.toString(),
                        row.minimumDelayMicroseconds?.toString(),
                        row.maximumDelayMicroseconds?.toString(),
                        row.reportingMode?.toString(),
                        row.fifoReservedEventCount?.toString(),
                        row.fifoMaximumEventCount?.toString(),
                        row.wakeUpSensor?.toString(),
                    ),
                ) + "\r\n",
            )
        }
    }

    /**
     * Linear scan per call, with the first match winning if a sensor has duplicate metric names;
     * each result row triggers six such scans.
     */
    private fun List<StaticSensorCheckMetricEntity>.value(
        row: StaticSensorCheckSensorResultEntity,
        name: String,
    ): Double? = firstOrNull { it.sensorType == row.sensorType && it.metricName == name }?.metricValue

    /**
     * Every metric row is written in list order, including those already merged into the sensor
     * results CSV.
     */
    private fun writeMetrics(output: BufferedWriter, rows: List<StaticSensorCheckMetricEntity>) {
        output.write("sensor_type,metric_name,metric_value,unit\r\n")
        rows.forEach { row ->
            output.write(
                csvRow(
                    listOf(row.sensorType.toString(), row.metricName, row.metricValue.toString(), row.unit),
                ) + "\r\n",
            )
        }
    }

    private fun ZipOutputStream.writeEntry(name: String, block: (BufferedWriter) -> Unit) {
        putNextEntry(ZipEntry(name))
        // The writer is deliberately not closed, because closing it would close the whole zip
        // stream.
        val output = BufferedWriter(OutputStreamWriter(this, Charsets.UTF_8))
        block(output)
        // Flushing before closeEntry is required, otherwise buffered text would be lost or end up
        // in the next entry.
        output.flush()
        closeEntry()
    }
}

/**
 * Written into the manifest as formatVersion.
 */
const val STATIC_CHECK_EXPORT_VERSION = 1

/**
 * These three names are used for writing, for validating the archive and for the manifest's files
 * list.
 */
const val STATIC_CHECK_MANIFEST = "manifest.json"

const val STATIC_CHECK_SENSOR_RESULTS = "sensor_results.csv"

const val STATIC_CHECK_METRICS = "metrics.csv"
