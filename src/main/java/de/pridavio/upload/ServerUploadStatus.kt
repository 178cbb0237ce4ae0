/*
 * Raw status string for an upload, which localStateForServerStatus maps to a local state.
 */
package de.pridavio.upload

data class ServerUploadStatus(
    val uploadId: String,
    val status: String,
    val lastErrorCode: String?,
)
