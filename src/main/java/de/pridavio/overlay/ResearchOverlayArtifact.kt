/*
 * Holds an overlay's hash, its manifest and its time windows together as one artifact.
 */
package de.pridavio.overlay

data class ResearchOverlayArtifact(
    val artifactHash: String,
    val manifest: ResearchOverlayManifest,
    val windows: List<ResearchOverlayWindow>,
)
