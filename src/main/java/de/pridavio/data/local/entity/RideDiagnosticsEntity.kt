/*
 * Declares a Room table of per-ride diagnostics covering measurement quality, writer queue and
 * batch counters, thermal status and minimum free storage.
 */
package de.pridavio.data.local.entity

import androidx.room.Entity

/**
 * With rideId as the sole primary key, the table holds at most one diagnostics row per ride.
 */
@Entity(tableName = "ride_diagnostics", primaryKeys = ["rideId"])
data class RideDiagnosticsEntity(
    val rideId: String,
    val measurementQuality: String,
    val measurementQualityReasonCodes: String,
    val mountingInstability: String,
    val maxQueueDepth: Long,
    val queueCapacity: Int,
    val sensorBatchesWritten: Long,
    val locationBatchesWritten: Long,
    val largestSensorBatch: Int,
    val largestLocationBatch: Int,
    val writerErrorType: String?,
    val startThermalStatus: String,
    val maximumThermalStatus: String,
    val endThermalStatus: String,
    val minimumFreeStorageBytes: Long,
)
