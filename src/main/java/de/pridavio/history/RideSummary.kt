/*
 * Holds one ride's identity, its wall-clock and elapsed-realtime start and end times, the device
 * and vehicle setup, and sample counts, and derives a duration only from the elapsed-realtime
 * pair.
 */
package de.pridavio.history

data class RideSummary(
    val rideId: String,
    val startedAtEpochMillis: Long,
    val startedElapsedRealtimeNanos: Long,
    val endedAtEpochMillis: Long?,
    val endedElapsedRealtimeNanos: Long?,
    val status: String,
    val stopReason: String?,
    val appVersion: String,
    val captureSchemaVersion: Int,
    val deviceModel: String,
    val motorcycleManufacturer: String,
    val motorcycleModel: String,
    val mountingType: String,
    val mountPosition: String,
    val vibrationDamper: String,
    val vehicleType: String,
    val vehicleManufacturer: String,
    val vehicleModel: String,
    val sensorSampleCount: Long,
    val locationSampleCount: Long,
    val measurementQuality: String? = null,
) {
    // Duration from the elapsed-realtime clock; null for unfinished rides or a negative span.
    val honestDurationNanos: Long?
        get() {
            // These two statuses give null even when an end timestamp is present, so such rides
            // never report a duration.
            if (status == "INTERRUPTED" || status == "RECORDING") return null
            val ended = endedElapsedRealtimeNanos ?: return null
            // An end before the start, for example start 5000 and end 3000, gives -2000, which is
            // turned into null.
            return (ended - startedElapsedRealtimeNanos).takeIf { it >= 0L }
        }
}
