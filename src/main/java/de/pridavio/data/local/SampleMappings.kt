package de.pridavio.data.local

import de.pridavio.data.local.entity.LocationSampleEntity
import de.pridavio.data.local.entity.SensorSampleEntity
import de.pridavio.location.LocationReading
import de.pridavio.sensor.SensorReading

/**
 * Readings need three to five values; other sizes throw IllegalArgumentException. The first three
 * are always stored, and the fourth and fifth are null when absent. Example: 4 values give
 * valueCount 4, value3 set and value4 null.
 */
fun SensorReading.toEntity(rideId: String): SensorSampleEntity {
    require(values.size in 3..5) { "Expected three to five sensor values, got ${values.size}." }
    return SensorSampleEntity(
        rideId = rideId,
        sensorType = sensor.androidType,
        eventTimestampNanos = eventTimestampNanos,
        valueCount = values.size,
        value0 = values[0],
        value1 = values[1],
        value2 = values[2],
        value3 = values.getOrNull(3),
        value4 = values.getOrNull(4),
        accuracy = accuracy,
    )
}

fun LocationReading.toEntity(rideId: String): LocationSampleEntity =
    LocationSampleEntity(
        rideId = rideId,
        latitude = latitude,
        longitude = longitude,
        speedMetersPerSecond = speedMetersPerSecond,
        speedAccuracyMetersPerSecond = speedAccuracyMetersPerSecond,
        horizontalAccuracyMeters = horizontalAccuracyMeters,
        epochTimeMillis = epochTimeMillis,
        elapsedRealtimeNanos = elapsedRealtimeNanos,
        elapsedRealtimeUncertaintyNanos = elapsedRealtimeUncertaintyNanos,
        provider = provider,
        isMock = isMock,
    )
