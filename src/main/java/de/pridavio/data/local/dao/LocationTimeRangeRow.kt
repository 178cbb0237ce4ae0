/*
 * Earliest and latest sample timestamps of a ride; both are null when it has no samples.
 */
package de.pridavio.data.local.dao

data class LocationTimeRangeRow(
    val firstElapsedRealtimeNanos: Long?,
    val lastElapsedRealtimeNanos: Long?,
)
