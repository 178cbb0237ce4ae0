/*
 * Turns a ride's schema version, sample counts and first and last monotonic timestamps into a
 * SHA-256 hex digest, so the same stored content always gives the same fingerprint.
 */
package de.pridavio.overlay

import de.pridavio.data.local.dao.RideFingerprintRow

import java.security.MessageDigest

object RideContentFingerprint {
    fun calculate(row: RideFingerprintRow): String {
        val canonical =
            buildString {
                // The algorithm constant comes first, so changing it changes every digest.
                append("${ResearchOverlayStore.FINGERPRINT_ALGORITHM}\n")
                append("rideId=${row.rideId}\n")
                append("captureSchemaVersion=${row.captureSchemaVersion}\n")
                append("sensorSampleCount=${row.sensorSampleCount}\n")
                append("locationSampleCount=${row.locationSampleCount}\n")
                append("firstSensorMonotonicNanos=${row.firstSensorMonotonicNanos.formatNullableNanos()}\n")
                append("lastSensorMonotonicNanos=${row.lastSensorMonotonicNanos.formatNullableNanos()}\n")
                append("firstLocationMonotonicNanos=${row.firstLocationMonotonicNanos.formatNullableNanos()}\n")
                append("lastLocationMonotonicNanos=${row.lastLocationMonotonicNanos.formatNullableNanos()}\n")
            }

        // Each digest byte becomes two lowercase hex digits, giving a 64-character string.
        return MessageDigest
            .getInstance("SHA-256")
            .digest(canonical.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte ->
                "%02x".format(byte)
            }
    }

    private fun Long?.formatNullableNanos(): String {
        // Missing timestamps print as NULL, so they stay distinct from any numeric value.
        return this?.toString() ?: "NULL"
    }
}
