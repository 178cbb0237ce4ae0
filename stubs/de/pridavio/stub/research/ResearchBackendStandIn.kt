// STAND-IN for the research upload backend (a server that can't be had here), written from the
// app's client (de.pridavio.upload.ResearchUploadApi) and the codes and statuses the app knows.
// It runs in this JVM: an HTTPS server for https://road-surface-research-upload.example with a
// certificate made by the JDK's keytool at start, and a CONNECT proxy on 127.0.0.1 that tunnels to
// it. start() points the JVM's https proxy settings at the proxy and makes the JVM trust the
// certificate, so the unchanged app reaches it. Endpoints: see README.md, "Stand-ins".
package de.pridavio.stub.research

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

object ResearchBackendStandIn {
    const val HOST = "road-surface-research-upload.example"
    private const val MAX_ARTIFACT_BYTES = 50L shl 20
    private val FORMAT_VERSIONS = mapOf("RIDE_EXPORT" to 4, "STATIC_SENSOR_CHECK" to 1)
    private val ENTRIES = mapOf(
        "RIDE_EXPORT" to setOf("manifest.json", "sensor_samples.csv", "location_samples.csv"),
        "STATIC_SENSOR_CHECK" to setOf("manifest.json", "sensor_results.csv", "metrics.csv"),
    )

    private class Installation(val id: String) { var deletion: Deletion? = null }
    private class Deletion(val id: String, val count: Int)
    private class Upload(val id: String, val installation: Installation, val type: String, val sha256: String, val size: Long, val key: String) {
        var status = "INITIALIZED"
        var lastErrorCode: String? = null
        var bytes: ByteArray? = null
    }
    private class Refusal(val status: Int, val code: String) : Exception(code)

    private val installations = mutableMapOf<String, Installation>()
    private val uploads = linkedMapOf<String, Upload>()
    private var proxyPort = 0
    private lateinit var clientContext: SSLContext

    /**
     * Starts the stand-in once per class loader and points this JVM's https traffic at it. Needs
     * the JDK's TLS, not Robolectric's Conscrypt: run with @ConscryptMode(OFF).
     */
    @Synchronized
    fun start(): Int {
        if (proxyPort == 0) {
            val directory = File(System.getProperty("java.io.tmpdir"), "research-stand-in-${UUID.randomUUID()}").apply { mkdirs() }
            val keystore = File(directory, "server.p12")
            val keytool = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "server",
                "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2", "-dname", "CN=$HOST", "-ext", "SAN=dns:$HOST",
                "-storetype", "PKCS12", "-keystore", keystore.path, "-storepass", "stand-in", "-keypass", "stand-in",
            ).redirectErrorStream(true).start()
            val output = keytool.inputStream.readBytes().decodeToString()
            check(keytool.waitFor() == 0) { "keytool failed: $output" }
            val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, "stand-in".toCharArray()) } }
            val serverContext = SSLContext.getInstance("TLS", "SunJSSE").apply {
                init(KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, "stand-in".toCharArray()) }.keyManagers, null, null)
            }
            val trusted = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry(HOST, keys.getCertificate("server")) }
            clientContext = SSLContext.getInstance("TLS", "SunJSSE").apply {
                init(null, TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(trusted) }.trustManagers, null)
            }
            val threads = Executors.newCachedThreadPool { task -> Thread(task, "research-stand-in").apply { isDaemon = true } }
            val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            https.httpsConfigurator = HttpsConfigurator(serverContext)
            https.createContext("/") { exchange -> respond(exchange) }
            https.executor = threads
            https.start()
            val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
            threads.execute { while (true) proxy.accept().let { client -> threads.execute { tunnel(client, https.address.port, threads) } } }
            proxyPort = proxy.localPort
        }
        // Set on every call: another class loader's stand-in may have set them since.
        SSLContext.setDefault(clientContext)
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.socketFactory)
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", proxyPort.toString())
        return proxyPort
    }

    /** Answers CONNECT for the research origin and then passes bytes both ways. */
    private fun tunnel(client: Socket, httpsPort: Int, threads: Executor): Unit = client.use {
        val input = client.getInputStream()
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: return)
        val target = head.lineSequence().first().split(" ")
        if (target.size < 2 || target[0] != "CONNECT" || target[1] != "$HOST:443") {
            client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        Socket(InetAddress.getLoopbackAddress(), httpsPort).use { server ->
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            threads.execute { runCatching { input.copyTo(server.getOutputStream()) }; runCatching { server.shutdownOutput() } }
            runCatching { server.getInputStream().copyTo(client.getOutputStream()) }
        }
    }

    private fun respond(exchange: HttpExchange) {
        val (status, body) = try {
            synchronized(this) { route(exchange) }
        } catch (refusal: Refusal) {
            refusal.status to mapOf("errorCode" to refusal.code)
        } catch (error: Exception) {
            500 to mapOf("errorCode" to "INTERNAL_ERROR")
        }
        val bytes = JSONObject(body + ("requestId" to "req_${UUID.randomUUID()}")).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Pair<Int, Map<String, Any?>> {
        val path = exchange.requestURI.path.trim('/').split('/')
        return when {
            exchange.requestMethod == "POST" && path == listOf("v1", "installations") -> register(json(exchange.requestBody))
            exchange.requestMethod == "POST" && path == listOf("v1", "uploads") -> initialize(authorized(exchange), json(exchange.requestBody))
            exchange.requestMethod == "PUT" && path.size == 4 && path[1] == "uploads" && path[3] == "content" -> store(path[2], exchange)
            exchange.requestMethod == "POST" && path.size == 4 && path[1] == "uploads" && path[3] == "complete" -> complete(authorized(exchange), path[2])
            exchange.requestMethod == "GET" && path == listOf("v1", "uploads") -> list(authorized(exchange))
            exchange.requestMethod == "POST" && path == listOf("v1", "installation", "data-deletion") -> delete(authorized(exchange, deletedToo = true))
            else -> throw Refusal(404, "NOT_FOUND")
        }
    }

    private fun json(input: InputStream): JSONObject =
        runCatching { JSONObject(input.readBytes().decodeToString()) }.getOrElse { throw Refusal(400, "INVALID_JSON") }

    private fun authorized(exchange: HttpExchange, deletedToo: Boolean = false): Installation {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: throw Refusal(401, "AUTH_REQUIRED")
        val installation = installations[token] ?: throw Refusal(401, "INVALID_TOKEN")
        if (installation.deletion != null && !deletedToo) throw Refusal(403, "INSTALLATION_REVOKED")
        return installation
    }

    private fun register(request: JSONObject): Pair<Int, Map<String, Any?>> {
        if (request.optString("appVersionName").isBlank() || request.optString("deviceModel").isBlank()) throw Refusal(400, "INVALID_REQUEST")
        val token = "tok_${UUID.randomUUID()}"
        val installation = Installation("inst_${UUID.randomUUID()}")
        installations[token] = installation
        return 201 to mapOf("installationId" to installation.id, "installationToken" to token)
    }

    private fun initialize(installation: Installation, request: JSONObject): Pair<Int, Map<String, Any?>> {
        val type = request.optString("artifactType")
        val version = FORMAT_VERSIONS[type] ?: throw Refusal(400, "UNSUPPORTED_ARTIFACT_TYPE")
        if (request.optInt("formatVersion", -1) != version) throw Refusal(400, "UNSUPPORTED_FORMAT_VERSION")
        val sha256 = request.optString("artifactSha256")
        if (!sha256.matches(Regex("[0-9a-f]{64}"))) throw Refusal(400, "INVALID_SHA256")
        val size = request.optLong("artifactSizeBytes", -1)
        if (size <= 0) throw Refusal(400, "INVALID_SIZE")
        if (size > MAX_ARTIFACT_BYTES) throw Refusal(413, "ARTIFACT_TOO_LARGE")
        val known = uploads.values.firstOrNull { it.installation == installation && it.sha256 == sha256 }
        // Bytes not yet completed are asked for again, so an interrupted upload can finish.
        if (known != null && known.status != "INITIALIZED" && known.status != "STORED") {
            return 200 to mapOf("uploadId" to known.id, "status" to known.status)
        }
        val upload = known ?: Upload("up_${UUID.randomUUID()}", installation, type, sha256, size, UUID.randomUUID().toString()).also { uploads[it.id] = it }
        return (if (known == null) 201 else 200) to mapOf(
            "uploadId" to upload.id,
            "status" to upload.status,
            "uploadUrl" to "https://$HOST/v1/uploads/${upload.id}/content",
            "uploadHeaders" to mapOf("Content-Type" to "application/zip", "X-Upload-Key" to upload.key),
        )
    }

    private fun store(uploadId: String, exchange: HttpExchange): Pair<Int, Map<String, Any?>> {
        val upload = uploads[uploadId] ?: throw Refusal(404, "UPLOAD_NOT_FOUND")
        if (exchange.requestHeaders.getFirst("X-Upload-Key") != upload.key) throw Refusal(403, "INVALID_TOKEN")
        val bytes = exchange.requestBody.readBytes()
        if (bytes.size.toLong() != upload.size) throw Refusal(400, "SIZE_MISMATCH")
        upload.bytes = bytes
        upload.status = "STORED"
        return 200 to emptyMap()
    }

    private fun complete(installation: Installation, uploadId: String): Pair<Int, Map<String, Any?>> {
        val upload = uploads[uploadId]?.takeIf { it.installation == installation } ?: throw Refusal(404, "UPLOAD_NOT_FOUND")
        if (upload.status == "INITIALIZED") throw Refusal(409, "OBJECT_MISSING")
        if (upload.status == "STORED") {
            val sha256 = MessageDigest.getInstance("SHA-256").digest(upload.bytes).joinToString("") { "%02x".format(it) }
            if (sha256 != upload.sha256) throw Refusal(422, "ARTIFACT_SHA_MISMATCH")
            // Validation is queued; its verdict is ready by the time the uploads are next listed.
            upload.status = "PENDING_VALIDATION"
        }
        return 200 to status(upload)
    }

    private fun list(installation: Installation): Pair<Int, Map<String, Any?>> {
        val own = uploads.values.filter { it.installation == installation }
        own.filter { it.status == "PENDING_VALIDATION" }.forEach(::validate)
        return 200 to mapOf("uploads" to own.map(::status))
    }

    /** Checks the ZIP's entries against its artifact type and reads its manifest. */
    private fun validate(upload: Upload) {
        val entries = mutableMapOf<String, ByteArray>()
        val expected = ENTRIES.getValue(upload.type)
        val code = try {
            ZipInputStream(ByteArrayInputStream(upload.bytes)).use { zip ->
                generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes() }
            }
            when {
                entries.isEmpty() -> "ZIP_INVALID"
                !entries.keys.containsAll(expected) -> "ZIP_MISSING_ENTRY"
                !expected.containsAll(entries.keys) -> "ZIP_UNEXPECTED_ENTRY"
                runCatching { JSONObject(entries.getValue("manifest.json").decodeToString()) }.isFailure -> "MANIFEST_INVALID"
                else -> null
            }
        } catch (error: IOException) {
            "ZIP_INVALID"
        }
        upload.status = if (code == null) "VALIDATED" else "REJECTED"
        upload.lastErrorCode = code
    }

    /** Deletes everything the installation uploaded; a repeat request gets the same answer. */
    private fun delete(installation: Installation): Pair<Int, Map<String, Any?>> {
        val deletion = installation.deletion ?: run {
            val own = uploads.values.filter { it.installation == installation }
            own.forEach { uploads.remove(it.id) }
            Deletion("del_${UUID.randomUUID()}", own.size).also { installation.deletion = it }
        }
        return 200 to mapOf("deletionRequestId" to deletion.id, "status" to "COMPLETED", "deletedUploadCount" to deletion.count)
    }

    private fun status(upload: Upload): Map<String, Any?> =
        mapOf("uploadId" to upload.id, "status" to upload.status, "lastErrorCode" to upload.lastErrorCode)
}
