/*
 * Stores one ride per row of the Room table "rides", keyed by a string id, with start and end
 * times kept as both wall-clock epoch milliseconds and elapsed-realtime nanoseconds.
 */
package de.pridavio.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The end times and stopReason may be null, so a ride without an end can be stored, and each
 * vehicle or mounting field left unset is stored as "UNKNOWN".
 */
@Entity(tableName = "rides")
data class RideEntity(
    @PrimaryKey val id: String,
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
)
