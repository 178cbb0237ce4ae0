/*
 * Bundles an import status, an optional artifact and a message.
 */
package de.pridavio.overlay

data class OverlayImportPreview(
    val status: OverlayImportStatus,
    val artifact: ResearchOverlayArtifact?,
    val message: String,
) {
    /**
     * This is true only for MATCHED with an artifact present.
     */
    val importable: Boolean get() = status == OverlayImportStatus.MATCHED && artifact != null
}
