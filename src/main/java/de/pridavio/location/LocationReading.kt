/*
 * Immutable snapshot of one location fix; a nullable field is null when the source fix did not
 * report that value.
 */
package de.pridavio.location

data class LocationReading(
    val latitude: Double,
    val longitude: Double,
    val speedMetersPerSecond: Float?,
    val speedAccuracyMetersPerSecond: Float?,
    val horizontalAccuracyMeters: Float?,
    val epochTimeMillis: Long,
    val elapsedRealtimeNanos: Long,
    val elapsedRealtimeUncertaintyNanos: Double?,
    val provider: String?,
    val isMock: Boolean,
)
