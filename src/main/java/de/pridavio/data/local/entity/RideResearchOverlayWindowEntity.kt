/*
 * Holds one overlay time window, sharing the overlayId field with the overlay record, with bounds
 * in seconds and an optional sourceWindowIndex.
 */
package de.pridavio.data.local.entity

data class RideResearchOverlayWindowEntity(
    val overlayId: String,
    val windowStartSeconds: Double,
    val windowEndSeconds: Double,
    val sourceWindowIndex: Int?,
    val activityClass: String,
    val activityProvenance: String,
    val qualityFlags: String
)
