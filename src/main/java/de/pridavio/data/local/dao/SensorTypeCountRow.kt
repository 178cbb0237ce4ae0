package de.pridavio.data.local.dao

/** Per-sensor sample total ([SensorSampleDao.observeCountsBySensorType]). */
data class SensorTypeCountRow(
    val sensorType: Int,
    val sampleCount: Long,
)
