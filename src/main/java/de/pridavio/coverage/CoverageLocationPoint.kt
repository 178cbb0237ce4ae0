package de.pridavio.coverage

/**
 * One persisted location sample as streamed from the coverage cursor.
 */
data class CoverageLocationPoint(
    val latitude: Double,
    val longitude: Double,
    val speedMetersPerSecond: Float?,
    val elapsedRealtimeNanos: Long,
    val isMocked: Boolean,
)
