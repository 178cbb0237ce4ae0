/*
 * Holds one imported research overlay for a ride as plain immutable values: identifiers, hashes,
 * version numbers, analysis and source details, timing semantics, provenance and a window count.
 */
package de.pridavio.data.local.entity

/**
 * Being a data class, its equality, hashCode and copy cover all nineteen properties; createdAt is
 * text while importedAtEpochMillis is a Long.
 */
data class RideResearchOverlayEntity(
    val overlayId: String,
    val rideId: String,
    val artifactHash: String,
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
    val importedAtEpochMillis: Long,
    val sourceRideFingerprint: String,
    val sourceRideFingerprintAlgorithm: String,
    val windowCount: Int,
    val provenance: String
)
