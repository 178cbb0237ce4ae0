/*
 * Stores one diagnostic event about sensor delivery during a ride as a Room row, capturing
 * callback counters, writer queue progress and device state at that moment.
 */
package de.pridavio.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a ride cascades to its diagnostics, and the composite index serves queries that filter
 * by ride and order or range by event time.
 */
@Entity(
    tableName = "sensor_delivery_diagnostics",
    foreignKeys = [
        ForeignKey(
            entity = RideEntity::class,
            parentColumns = ["id"],
            childColumns = ["rideId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["rideId", "eventElapsedRealtimeNanos"])]
)
/**
 * The default id of 0 lets Room assign the key on insert; callbackCounts, lastCallbackElapsedNanos
 * and staleDurationsNanos are single text columns whose format is set by whoever builds the row.
 */
data class SensorDeliveryDiagnosticEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val rideId: String,
    val eventType: String,
    val eventElapsedRealtimeNanos: Long,
    val sensorType: Int? = null,
    val sensorEventTimestampNanos: Long? = null,
    val observedGapDurationNanos: Long? = null,
    val callbackTotalCount: Long,
    val callbackCounts: String,
    val lastCallbackElapsedNanos: String,
    val staleDurationsNanos: String,
    val rideState: String,
    val serviceState: String,
    val writerQueueDepth: Long,
    val writerReceivedSensorCount: Long,
    val writerPersistedSensorCount: Long,
    val writerReceivedLocationCount: Long,
    val writerPersistedLocationCount: Long,
    val lastLocationCallbackAgeNanos: Long?,
    val screenInteractive: Boolean,
    val powerSaveMode: Boolean,
    val thermalStatus: String,
    val detail: String? = null
)
