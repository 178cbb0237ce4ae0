/*
 * Builds the text of manifest.json for a ride export by filling a string template rather than
 * using a JSON library. Every text value passes through jsonString. Nullable values are written as
 * the bare literal null. Sensor hardware entries and delivery diagnostics are each rendered by a
 * helper and joined with commas into arrays. After trimIndent removes the template's shared
 * indentation, one newline is added at the end.
 */
package de.pridavio.export

import de.pridavio.data.local.entity.RideDiagnosticsEntity
import de.pridavio.data.local.entity.RideEntity
import de.pridavio.data.local.entity.RideSensorMetadataEntity
import de.pridavio.data.local.entity.SensorDeliveryDiagnosticEntity

/**
 * Written first in the manifest as exportFormatVersion.
 */
internal const val EXPORT_FORMAT_VERSION = 4
/**
 * These three names appear, in this order, in the manifest's files array.
 */
internal const val MANIFEST_FILE_NAME = "manifest.json"
internal const val SENSOR_FILE_NAME = "sensor_samples.csv"
internal const val LOCATION_FILE_NAME = "location_samples.csv"

/**
 * The defaults let callers leave out the optional parts. Empty lists render as [] and a null
 * diagnostics value renders measurementQuality as null. The mountingType, mountPosition and
 * vibrationDamper values from the ride are written twice, once under recordingContext and once
 * under vehicleContext. The two sample counts come straight from counts, and exportedAtEpochMillis
 * is written unchanged.
 */
internal fun buildManifestJson(
    ride: RideEntity,
    counts: ExportCounts,
    exportedAtEpochMillis: Long,
    sensorHardware: List<RideSensorMetadataEntity> = emptyList(),
    diagnostics: RideDiagnosticsEntity? = null,
    sensorDeliveryDiagnostics: List<SensorDeliveryDiagnosticEntity> = emptyList(),
    platformVersion: String = "UNKNOWN"
): String = """
    {
      "exportFormatVersion": $EXPORT_FORMAT_VERSION,
      "rideId": ${jsonString(ride.id)},
      "rideStatus": ${jsonString(ride.status)},
      "startedAtEpochMillis": ${ride.startedAtEpochMillis},
      "startedAtElapsedRealtimeNanos": ${ride.startedElapsedRealtimeNanos},
      "endedAtEpochMillis": ${jsonLongOrNull(ride.endedAtEpochMillis)},
      "endedAtElapsedRealtimeNanos": ${jsonLongOrNull(ride.endedElapsedRealtimeNanos)},
      "stopReason": ${jsonStringOrNull(ride.stopReason)},
      "appVersion": ${jsonString(ride.appVersion)},
      "captureSchemaVersion": ${ride.captureSchemaVersion},
      "platform": "ANDROID",
      "platformVersion": ${jsonString(platformVersion)},
      "recordingContext": {
        "deviceModel": ${jsonString(ride.deviceModel)},
        "motorcycleManufacturer": ${jsonString(ride.motorcycleManufacturer)},
        "motorcycleModel": ${jsonString(ride.motorcycleModel)},
        "mountingType": ${jsonString(ride.mountingType)},
        "mountPosition": ${jsonString(ride.mountPosition)},
        "vibrationDamper": ${jsonString(ride.vibrationDamper)}
      },
      "vehicleContext": {
        "vehicleType": ${jsonString(ride.vehicleType)},
        "vehicleManufacturer": ${jsonString(ride.vehicleManufacturer)},
        "vehicleModel": ${jsonString(ride.vehicleModel)},
        "mountingType": ${jsonString(ride.mountingType)},
        "mountPosition": ${jsonString(ride.mountPosition)},
        "vibrationDamper": ${jsonString(ride.vibrationDamper)}
      },
      "sensorHardware": [${sensorHardware.joinToString(",") { metadata -> sensorHardwareJson(metadata) }}],
      "measurementQuality": ${diagnostics?.let { measurementQualityJson(it) } ?: "null"},
      "sensorDeliveryDiagnostics": [${sensorDeliveryDiagnostics.joinToString(",") { diagnostic -> sensorDeliveryDiagnosticJson(diagnostic) }}],
      "sensorSampleCount": ${counts.sensorSamples},
      "locationSampleCount": ${counts.locationSamples},
      "exportedAtEpochMillis": $exportedAtEpochMillis,
      "files": [${jsonString(MANIFEST_FILE_NAME)}, ${jsonString(SENSOR_FILE_NAME)}, ${jsonString(LOCATION_FILE_NAME)}],
      "fieldSemantics": {
        "sensor": {
          "eventTimestampNanos": "Android SensorEvent.timestamp; monotonic elapsed-realtime-based nanoseconds",
          "values": "Unmodified stored sensor values; value_3 and value_4 are nullable",
          "accuracy": "Android sensor accuracy code"
        },
        "location": {
          "latitudeLongitude": "Degrees",
          "speedMetersPerSecond": "Android Location speed in m/s; nullable",
          "speedAccuracyMetersPerSecond": "Android Location speed accuracy in m/s; nullable",
          "horizontalAccuracyMeters": "Horizontal accuracy in meters; nullable",
          "epochTimeMillis": "Android Location.time",
          "elapsedRealtimeNanos": "Monotonic Android elapsed-realtime-based nanoseconds",
          "elapsedRealtimeUncertaintyNanos": "Elapsed realtime uncertainty in nanoseconds; nullable",
          "provider": "Android location provider; nullable",
          "isMock": "Android mock-location indicator"
        },
        "csv": {
          "encoding": "UTF-8",
          "lineEndings": "CRLF",
          "null": "Empty field",
          "escaping": "RFC-4180-style quoting; doubled internal double quotes"
        }
      }
    }
""".trimIndent() + "\n"

/** Quotes [value] as a JSON string literal, escaping quotes, backslashes and control characters. */
internal fun jsonString(value: String): String {
    // The builder starts with the opening quote. Each character is then appended, either as it is
    // or as an escape.
    val builder = StringBuilder("\"")
    for (char in value) {
        when (char) {
            '\u000C' -> builder.append("\\f")
            '\r' -> builder.append("\\r")
            '"' -> builder.append("\\\"")
            '\\' -> builder.append("\\\\")
            '\b' -> builder.append("\\b")
            '\t' -> builder.append("\\t")
            '\n' -> builder.append("\\n")
            else -> if (char < ' ') {
                builder.append("\\u%04x".format(char.code))
            } else {
                // Characters from space upward, including non-ASCII ones, are copied unchanged.
                // Surrogate pairs therefore stay intact.
                builder.append(char)
            }
        }
    }
    // Closes the literal. For example, the input a"b yields "a\"b" with its surrounding quotes.
    return builder.append('"').toString()
}

/**
 * A null value gives the unquoted null, and any other value becomes a quoted, escaped string.
 */
private fun jsonStringOrNull(value: String?): String = value?.let { jsonString(it) } ?: "null"

/**
 * A present value is written as plain decimal digits, and a missing one as null.
 */
private fun jsonLongOrNull(value: Long?): String = value?.toString() ?: "null"

/**
 * Only name and vendor are quoted. Every other field is inserted with its toString, so these
 * values must already print as valid JSON literals.
 */
private fun sensorHardwareJson(value: RideSensorMetadataEntity): String = """{
  "sensorType": ${value.sensorType}, "name": ${jsonString(value.name)}, "vendor": ${jsonString(value.vendor)},
  "version": ${value.version}, "resolution": ${value.resolution}, "maximumRange": ${value.maximumRange},
  "minimumDelayMicroseconds": ${value.minimumDelayMicroseconds}, "maximumDelayMicroseconds": ${value.maximumDelayMicroseconds},
  "reportingMode": ${value.reportingMode}, "fifoReservedEventCount": ${value.fifoReservedEventCount},
  "fifoMaximumEventCount": ${value.fifoMaximumEventCount}, "wakeUpSensor": ${value.wakeUpSensor}
}""".trimIndent()

/**
 * The reason codes are stored as one comma-separated string. Splitting it and dropping blank parts
 * turns "A,,B," into ["A","B"] and an empty string into []. A null writerErrorType is written as
 * null.
 */
private fun measurementQualityJson(value: RideDiagnosticsEntity): String = """{
  "level": ${jsonString(value.measurementQuality)},
  "reasonCodes": [${value.measurementQualityReasonCodes.split(',').filter { it.isNotBlank() }.joinToString(",") { jsonString(it) }}],
  "mountingInstability": ${jsonString(value.mountingInstability)},
  "finalDiagnostics": {
    "maxQueueDepth": ${value.maxQueueDepth}, "queueCapacity": ${value.queueCapacity},
    "sensorBatchesWritten": ${value.sensorBatchesWritten}, "locationBatchesWritten": ${value.locationBatchesWritten},
    "largestSensorBatch": ${value.largestSensorBatch}, "largestLocationBatch": ${value.largestLocationBatch},
    "writerErrorType": ${value.writerErrorType?.let { jsonString(it) } ?: "null"},
    "startThermalStatus": ${jsonString(value.startThermalStatus)}, "maximumThermalStatus": ${jsonString(value.maximumThermalStatus)},
    "endThermalStatus": ${jsonString(value.endThermalStatus)}, "minimumFreeStorageBytes": ${value.minimumFreeStorageBytes}
  }
}""".trimIndent()

/**
 * Nullable numbers use the null fallback. callbackCounts, lastCallbackElapsedNanos and
 * staleDurationsNanos are written as JSON strings rather than nested objects, so readers must
 * parse their contents separately.
 */
private fun sensorDeliveryDiagnosticJson(value: SensorDeliveryDiagnosticEntity): String = """{
  "eventType": ${jsonString(value.eventType)}, "eventElapsedRealtimeNanos": ${value.eventElapsedRealtimeNanos},
  "sensorType": ${value.sensorType ?: "null"}, "sensorEventTimestampNanos": ${value.sensorEventTimestampNanos ?: "null"},
  "observedGapDurationNanos": ${value.observedGapDurationNanos ?: "null"},
  "callbackTotalCount": ${value.callbackTotalCount}, "callbackCounts": ${jsonString(value.callbackCounts)},
  "lastCallbackElapsedNanos": ${jsonString(value.lastCallbackElapsedNanos)}, "staleDurationsNanos": ${jsonString(value.staleDurationsNanos)},
  "rideState": ${jsonString(value.rideState)}, "serviceState": ${jsonString(value.serviceState)},
  "writerQueueDepth": ${value.writerQueueDepth}, "writerReceivedSensorCount": ${value.writerReceivedSensorCount},
  "writerPersistedSensorCount": ${value.writerPersistedSensorCount}, "writerReceivedLocationCount": ${value.writerReceivedLocationCount},
  "writerPersistedLocationCount": ${value.writerPersistedLocationCount},
  "lastLocationCallbackAgeNanos": ${value.lastLocationCallbackAgeNanos ?: "null"},
  "screenInteractive": ${value.screenInteractive}, "powerSaveMode": ${value.powerSaveMode},
  "thermalStatus": ${jsonString(value.thermalStatus)}, "detail": ${value.detail?.let { jsonString(it) } ?: "null"}
}""".trimIndent()
