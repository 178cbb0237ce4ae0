package de.pridavio.data.local.entity

import androidx.room.Entity
import androidx.room.Index

// A check stores several metrics, so the key spans check, sensor and metric name.
@Entity(
    tableName = "static_sensor_check_metrics",
    primaryKeys = ["checkId", "sensorType", "metricName"],
    indices = [Index("checkId")],
)
/**
 * There is one row per check, sensor and metric name; writing the same triple twice collides on
 * the key.
 */
data class StaticSensorCheckMetricEntity(
    val checkId: String,
    val sensorType: Int,
    val metricName: String,
    val metricValue: Double,
    val unit: String,
)
