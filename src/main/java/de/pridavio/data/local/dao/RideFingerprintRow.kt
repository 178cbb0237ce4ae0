/*
 * Holds per-ride capture counts and first and last monotonic timestamps; the timestamps are
 * nullable, so they can be null when no samples exist.
 */
package de.pridavio.data.local.dao

data class RideFingerprintRow(
    val rideId: String,
    val captureSchemaVersion: Int,
    val sensorSampleCount: Long,
    val locationSampleCount: Long,
    val firstSensorMonotonicNanos: Long?,
    val lastSensorMonotonicNanos: Long?,
    val firstLocationMonotonicNanos: Long?,
    val lastLocationMonotonicNanos: Long?,
)
