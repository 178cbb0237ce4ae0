/*
 * Maps database rows to ride history models and formats ride times and durations for display.
 * buildRideDetails joins one ride's query results, keyed on its summary row. The format helpers
 * turn epoch milliseconds and nanosecond durations into text, and durationDisplay checks the ride
 * status before it formats a duration.
 */
package de.pridavio.history

import de.pridavio.data.local.dao.LocationTimeRangeRow
import de.pridavio.data.local.dao.RideSummaryRow
import de.pridavio.data.local.dao.SensorTypeCountRow
import de.pridavio.data.local.entity.RideDiagnosticsEntity
import de.pridavio.data.local.entity.RideSensorMetadataEntity
import java.text.DateFormat
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun RideSummaryRow.toRideSummary(): RideSummary =
    RideSummary(
        rideId = rideId,
        startedAtEpochMillis = startedAtEpochMillis,
        startedElapsedRealtimeNanos = startedElapsedRealtimeNanos,
        endedAtEpochMillis = endedAtEpochMillis,
        endedElapsedRealtimeNanos = endedElapsedRealtimeNanos,
        status = status,
        stopReason = stopReason,
        appVersion = appVersion,
        captureSchemaVersion = captureSchemaVersion,
        deviceModel = deviceModel,
        motorcycleManufacturer = motorcycleManufacturer,
        motorcycleModel = motorcycleModel,
        mountingType = mountingType,
        mountPosition = mountPosition,
        vibrationDamper = vibrationDamper,
        vehicleType = vehicleType,
        vehicleManufacturer = vehicleManufacturer,
        vehicleModel = vehicleModel,
        sensorSampleCount = sensorSampleCount,
        locationSampleCount = locationSampleCount,
        measurementQuality = measurementQuality,
    )

/**
 * Returns null when the summary row is missing, whatever the other arguments hold; the location
 * bounds pass through unchanged.
 */
fun buildRideDetails(
    summary: RideSummaryRow?,
    sensorCounts: List<SensorTypeCountRow>,
    locationRange: LocationTimeRangeRow,
    diagnostics: RideDiagnosticsEntity?,
    sensorHardware: List<RideSensorMetadataEntity>,
): RideDetails? =
    summary?.let {
        RideDetails(
            summary = it.toRideSummary(),
            sensorTypeCounts = sensorCounts.map { row ->
                SensorTypeCount(
                    sensorType = row.sensorType,
                    sampleCount = row.sampleCount,
                )
            },
            firstLocationElapsedRealtimeNanos = locationRange.firstElapsedRealtimeNanos,
            lastLocationElapsedRealtimeNanos = locationRange.lastElapsedRealtimeNanos,
            diagnostics = diagnostics,
            sensorHardware = sensorHardware,
        )
    }

/**
 * Date uses medium style and time uses short style for the locale. The time zone is set explicitly
 * because DateFormat otherwise uses the JVM default zone.
 */
fun formatRideStartTime(
    epochMillis: Long,
    locale: Locale = Locale.getDefault(),
    zoneId: ZoneId = ZoneId.systemDefault(),
): String = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)
    .apply { timeZone = TimeZone.getTimeZone(zoneId) }
    .format(Date(epochMillis))

fun formatRideDuration(durationNanos: Long): String {
    // Integer division drops partial seconds. For example, 3_725_000_000_000 ns → 3725 s → "1h 2m
    // 5s"; 65 s gives "1m 5s"; 3600 s gives "1h 0m 0s", because minutes are printed whenever hours
    // are.
    val totalSeconds = durationNanos / 1_000_000_000L
    val hours = totalSeconds / 3_600L
    val minutes = (totalSeconds % 3_600L) / 60L
    val seconds = totalSeconds % 60L
    return buildString {
        if (hours > 0L) append("${hours}h ")
        if (hours > 0L || minutes > 0L) append("${minutes}m ")
        append("${seconds}s")
    }
}

fun RideSummary.durationDisplay(
    interrupted: String = "Interrupted recording; duration unknown",
    recording: String = "Recording in progress",
    unavailable: String = "Duration unavailable",
): String = when (status) {
    "INTERRUPTED" -> interrupted
    "RECORDING" -> recording
    else -> honestDurationNanos?.let(::formatRideDuration) ?: unavailable
}
