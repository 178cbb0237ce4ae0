/*
 * Speaks JSON to the research backend over HttpURLConnection, covering enrolment, upload setup,
 * the artifact transfer, completion, listing and data deletion. Each JSON call goes through send,
 * which sets the headers and the optional bearer token. send then calls exchange, which opens the
 * connection, writes any body, reads a size-capped response and turns statuses outside 2xx into
 * ResearchApiException. uploadFile calls exchange directly with the server-given headers and
 * streams the file. initialize decides whether uploadFile is needed at all.
 */
package de.pridavio.upload

import de.pridavio.BuildConfig
import de.pridavio.data.local.entity.ResearchUploadEntity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The research backend's HTTP client. Every call blocks and every failure is thrown as
 * ResearchApiException: the server's errorCode, else HTTP_<status>; 408, 429 and 5xx are transient,
 * as is a failed connection (NETWORK_IO). Authenticated calls send the installation token as a
 * bearer token.
 */
internal class ResearchUploadApi(private val baseUrl: String = BuildConfig.RESEARCH_BACKEND_URL) {
    /**
     * exchange checks this before opening any connection, so on an unconfigured client every call
     * throws BACKEND_NOT_CONFIGURED, which is not transient.
     */
    val configured: Boolean get() = ResearchEndpointPolicy.isConfigured(baseUrl)

    /**
     * Trailing slashes are dropped, so a base URL ending in "/" still yields ".../v1/uploads"
     * rather than "...//v1/uploads".
     */
    private val origin: String get() = baseUrl.trimEnd('/')

    fun registerTesterInstallation(appVersionName: String, deviceModel: String): EnrollmentResult {
        // Sent without a token, since this call is the one that obtains the installation token.
        val response = send("POST", "$origin/v1/installations", null, json("appVersionName" to appVersionName, "deviceModel" to deviceModel))
        return EnrollmentResult(response.string("installationId"), response.string("installationToken"))
    }

    /**
     * A response without uploadUrl means the server already holds these bytes.
     */
    fun initialize(installationToken: String, upload: ResearchUploadEntity): UploadInitialization {
        // ResearchArtifactType.valueOf runs while the body is built, so an unknown artifactType
        // throws IllegalArgumentException before any request is sent.
        val response = send("POST", "$origin/v1/uploads", installationToken, json(
            "localUploadId" to upload.localUploadId,
            "artifactType" to upload.artifactType,
            "formatVersion" to ResearchArtifactType.valueOf(upload.artifactType).formatVersion,
            "artifactSha256" to upload.artifactSha256,
            "artifactSizeBytes" to upload.artifactSizeBytes,
        ))
        // The presence of uploadUrl alone chooses between the two results.
        val uploadUrl = response.optionalString("uploadUrl")
            ?: return UploadInitialization.AlreadyExists(response.string("uploadId"), response.string("status"))
        return UploadInitialization.UploadRequired(response.string("uploadId"), response.string("status"), uploadUrl, response.stringMap("uploadHeaders"))
    }

    /** The upload URL and its headers authorize the transfer themselves; no token is sent. */
    fun uploadFile(uploadUrl: String, uploadHeaders: Map<String, String>, file: File) {
        // file.length() fixes the declared length, and the bytes are copied straight into the
        // connection's stream instead of being held in memory.
        exchange("PUT", uploadUrl, uploadHeaders, file.length(), streaming = true) { output -> file.inputStream().use { it.copyTo(output) } }
    }

    /**
     * Passes no body, so exchange opens no output stream.
     */
    fun complete(installationToken: String, uploadId: String): ServerUploadStatus =
        send("POST", "$origin/v1/uploads/$uploadId/complete", installationToken, null).uploadStatus()

    fun listUploads(installationToken: String): List<ServerUploadStatus> =
        send("GET", "$origin/v1/uploads", installationToken, null).objects("uploads").map { it.uploadStatus() }

    /**
     * The server answers a repeated request with the same deletion, so polling is a repeat call.
     */
    fun requestDataDeletion(installationToken: String): ResearchDeletionResponse {
        val response = send("POST", "$origin/v1/installation/data-deletion", installationToken, null)
        // An unknown status name is reported as transient, so a caller that retries transient
        // errors will ask again.
        val status = runCatching { ResearchDeletionStatus.valueOf(response.string("status")) }
            .getOrElse { throw ResearchApiException("INVALID_SERVER_RESPONSE", transient = true) }
        return ResearchDeletionResponse(response.string("deletionRequestId"), status, response.nonNegativeInt("deletedUploadCount"), response.string("requestId"))
    }

    private fun JsonObject.uploadStatus() = ServerUploadStatus(string("uploadId"), string("status"), optionalString("lastErrorCode"))

    /**
     * Kotlin's toByteArray() encodes as UTF-8, which matches the charset named in the Content-Type
     * header.
     */
    private fun json(vararg fields: Pair<String, Any>): ByteArray = JSONObject(mapOf(*fields)).toString().toByteArray()

    private fun send(method: String, url: String, installationToken: String?, body: ByteArray?): JsonObject {
        val headers = buildMap {
            put("Accept", "application/json")
            if (body != null) put("Content-Type", "application/json; charset=utf-8")
            if (installationToken != null) put("Authorization", "Bearer $installationToken")
        }
        // body!! is safe: write is only called when length is non-null, and length is non-null
        // only when body is.
        val text = exchange(method, url, headers, body?.size?.toLong()) { output -> output.write(body!!) }
        return JsonObject.parse(text)
    }

    /**
     * Returns the body of a 2xx response. Only the artifact is streamed: a streamed request loses
     * the body of a 401 answer, and with it the server's error code.
     */
    private fun exchange(method: String, url: String, headers: Map<String, String>, length: Long?, streaming: Boolean = false, write: (OutputStream) -> Unit): String {
        if (!configured) throw ResearchApiException("BACKEND_NOT_CONFIGURED", transient = false)
        val connection = try {
            // A malformed URL also lands here, because MalformedURLException is an IOException.
            URL(url).openConnection() as HttpURLConnection
        } catch (error: IOException) {
            throw ResearchApiException("NETWORK_IO", transient = true, cause = error)
        }
        try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            // Without redirects, a 3xx answer falls outside 200..299 and becomes an HTTP_3xx error
            // that is not transient.
            connection.instanceFollowRedirects = false
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (length != null) {
                connection.doOutput = true
                // Without fixed-length mode, HttpURLConnection buffers the whole body before
                // sending it.
                if (streaming) connection.setFixedLengthStreamingMode(length)
                connection.outputStream.use(write)
            }
            // Reading responseCode sends the request if that has not happened yet. A failure here
            // is caught below as NETWORK_IO.
            val status = connection.responseCode
            // The error stream can be null when the response has no body. The text is then empty
            // and the error code falls back to HTTP_<status>.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use(::readCapped).orEmpty()
            if (status !in 200..299) {
                // A body that is not JSON or lacks errorCode gives null here. For example, a 503
                // with an HTML body becomes "HTTP_503", transient.
                val errorCode = runCatching { JsonObject.parse(text).optionalString("errorCode") }.getOrNull()
                // Only 408, 429 and 500 or above are transient. For example, 404 gives a
                // non-transient "HTTP_404" unless the body names an errorCode.
                throw ResearchApiException(errorCode ?: "HTTP_$status", status, transient = status == 408 || status == 429 || status >= 500)
            }
            return text
        } catch (error: IOException) {
            throw ResearchApiException("NETWORK_IO", transient = true, cause = error)
        } finally {
            // Runs on every path, including after a thrown exception.
            connection.disconnect()
        }
    }

    /**
     * The size is checked after each chunk, so at most one chunk beyond the limit is read. With
     * the 1 shl 20 limit, a 1,048,576-byte body passes and a 1,048,577-byte body throws.
     */
    private fun readCapped(input: InputStream): String {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            buffer.write(chunk, 0, read)
            if (buffer.size() > MAX_RESPONSE_BYTES) throw ResearchApiException("SERVER_RESPONSE_TOO_LARGE", transient = true)
        }
        // Decoded as UTF-8 whatever charset the response declares.
        return buffer.toString(Charsets.UTF_8.name())
    }

    private companion object {
        /**
         * Applies separately to connecting and to each read wait, not to the call as a whole.
         */
        const val TIMEOUT_MILLIS = 30_000
        const val MAX_RESPONSE_BYTES = 1 shl 20
    }
}
