package de.pridavio.overlay

/**
 * The artifact's manifest.json; artifactHash and the import time are added by the store.
 */
data class ResearchOverlayManifest(
    val overlayId: String,
    val rideId: String,
    val rideExportSha256: String,
    val formatVersion: Int,
    val analysisContractVersion: Int,
    val analysisType: String,
    val analysisMethod: String,
    val analysisPipelineVersion: String,
    val sourceExportFormatVersion: Int,
    val sourcePlatform: String,
    val timeBasis: String,
    val timeWindowSemantics: String,
    val createdAt: String,
    val sourceRideFingerprint: String,
    val sourceRideFingerprintAlgorithm: String,
    val windowCount: Int,
    val provenance: String,
)
