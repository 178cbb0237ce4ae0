/*
 * Room table row summarizing one static sensor check, with timing, device, thermal and
 * classification fields.
 */
package de.pridavio.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "static_sensor_checks")
data class StaticSensorCheckEntity(
    @PrimaryKey val id: String,
    val startedAtEpochMillis: Long,
    val completedAtEpochMillis: Long,
    val requestedDurationSeconds: Double,
    val measuredDurationSeconds: Double,
    val deviceModel: String,
    val appVersion: String,
    val captureSchemaVersion: Int,
    val startThermalStatus: String,
    val endThermalStatus: String,
    val staticWindowRatio: Double,
    val classification: String,
    val warningCodes: String,
)
