/*
 * Declares a Room table of artifact uploads, one row per localUploadId, holding the artifact file,
 * hash, size, state, attempt count and server reply fields.
 */
package de.pridavio.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The three indices let queries filter by state, sourceEntityId or serverUploadId without a full
 * table scan.
 */
@Entity(
    tableName = "research_uploads",
    indices = [Index("state"), Index("sourceEntityId"), Index("serverUploadId")],
)
data class ResearchUploadEntity(
    @PrimaryKey val localUploadId: String,
    val artifactType: String,
    val sourceEntityId: String,
    val artifactSha256: String,
    val artifactPath: String,
    val artifactSizeBytes: Long,
    val sourceFingerprint: String?,
    val state: String,
    val attemptCount: Int,
    val createdAt: Long,
    val lastAttemptAt: Long?,
    val uploadedAt: Long?,
    val serverUploadId: String?,
    val serverStatus: String?,
    val lastErrorCode: String?,
)
