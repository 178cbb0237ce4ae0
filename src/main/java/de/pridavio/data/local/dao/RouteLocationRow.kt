/*
 * One stored location fix with wall-clock and elapsed-realtime times; accuracy optional.
 */
package de.pridavio.data.local.dao

data class RouteLocationRow(
    val id: Long,
    val latitude: Double,
    val longitude: Double,
    val horizontalAccuracyMeters: Float?,
    val epochTimeMillis: Long,
    val elapsedRealtimeNanos: Long,
)
