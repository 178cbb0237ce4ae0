/*
 * Room table row for one sensor sample, with three required and two nullable float readings.
 */
package de.pridavio.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index leads with rideId, then sensorType, then eventTimestampNanos.
 */
@Entity(
    tableName = "sensor_samples",
    indices = [Index(value = ["rideId", "sensorType", "eventTimestampNanos"])],
)
/**
 * The default id of 0 lets Room generate the key on insert.
 */
data class SensorSampleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val rideId: String,
    val sensorType: Int,
    val eventTimestampNanos: Long,
    val valueCount: Int,
    val value0: Float,
    val value1: Float,
    val value2: Float,
    val value3: Float?,
    val value4: Float?,
    val accuracy: Int,
)
