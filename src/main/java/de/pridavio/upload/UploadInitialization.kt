package de.pridavio.upload

/**
 * The server's answer to initialize: it either holds the artifact already or needs its bytes at
 * uploadUrl, sent with exactly uploadHeaders.
 */
sealed interface UploadInitialization {
    val uploadId: String
    val status: String

    data class AlreadyExists(override val uploadId: String, override val status: String) : UploadInitialization

    data class UploadRequired(
        override val uploadId: String,
        override val status: String,
        val uploadUrl: String,
        val uploadHeaders: Map<String, String>,
    ) : UploadInitialization
}
