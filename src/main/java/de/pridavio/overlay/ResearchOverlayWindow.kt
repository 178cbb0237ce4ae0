/*
 * Describes one time window in seconds, with its activity label, provenance and quality flags.
 */
package de.pridavio.overlay

data class ResearchOverlayWindow(
    val sourceWindowIndex: Int?,
    val windowStartSeconds: Double,
    val windowEndSeconds: Double,
    val activityClass: String,
    val activityProvenance: String,
    val qualityFlags: String,
)
