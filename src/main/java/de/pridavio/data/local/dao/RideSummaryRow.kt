/*
 * Holds one ride's summary as a flat row: start and optional end times, each in two clocks, plus
 * status, setup and sample counts.
 */
package de.pridavio.data.local.dao

/**
 * Setup text fields default to "UNKNOWN" and measurementQuality to null when omitted, while both
 * sample counts must always be given.
 */
data class RideSummaryRow(
    val rideId: String,
    val startedAtEpochMillis: Long,
    val startedElapsedRealtimeNanos: Long,
    val endedAtEpochMillis: Long?,
    val endedElapsedRealtimeNanos: Long?,
    val status: String,
    val stopReason: String?,
    val appVersion: String,
    val captureSchemaVersion: Int,
    val deviceModel: String = "UNKNOWN",
    val motorcycleManufacturer: String = "UNKNOWN",
    val motorcycleModel: String = "UNKNOWN",
    val mountingType: String = "UNKNOWN",
    val mountPosition: String = "UNKNOWN",
    val vibrationDamper: String = "UNKNOWN",
    val vehicleType: String = "UNKNOWN",
    val vehicleManufacturer: String = "UNKNOWN",
    val vehicleModel: String = "UNKNOWN",
    val sensorSampleCount: Long,
    val locationSampleCount: Long,
    val measurementQuality: String? = null,
)
