/*
 * Keeps up to three crash reports, crash-0 (newest) to crash-2, in one directory. write bounds the
 * text, stages it in pending.tmp, shifts older slots along and then moves the new file into slot
 * 0. latest returns the first slot that reads and validates. Every method locks one companion
 * object shared by all store instances.
 */
package de.pridavio.crash

import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.time.Instant
import kotlin.text.Charsets.UTF_8

class CrashReportStore(private val directory: File) {
    fun write(text: String) = synchronized(lock) {
        check(directory.isDirectory || directory.mkdirs())
        // Oversized text is cut to a UTF-8 prefix that leaves room for the marker.
        val complete = text.toByteArray(UTF_8).size <= MAX_CRASH_REPORT_BYTES
        val bounded =
            if (complete) {
                text
            } else {
                utf8Prefix(text, MAX_CRASH_REPORT_BYTES - "\n[truncated]\n".length) + "\n[truncated]\n"
            }
        val temporary = File(directory, "pending.tmp").apply { writeText(bounded, UTF_8) }
        // Rotate existing reports: slot 1 -> 2, slot 0 -> 1.
        for (index in 1 downTo 0) {
            val source = slot(index)
            // Moving into slot 2 overwrites it, so the oldest report is dropped.
            if (source.exists()) Files.move(source.toPath(), slot(index + 1).toPath(), REPLACE_EXISTING)
        }
        Files.move(temporary.toPath(), slot(0).toPath(), REPLACE_EXISTING)
    }

    fun latest(): CrashReport? = synchronized(lock) {
        for (index in 0..2) {
            // An unreadable or invalid slot is skipped and the next older one is tried.
            val report = runCatching { readReport(slot(index)) }.getOrNull() ?: continue
            return report
        }
        null
    }

    fun deleteAll(): Boolean = synchronized(lock) {
        // Returns false if a file could not be deleted; files after it are not attempted.
        runCatching {
            (0..2).map(::slot).plus(File(directory, "pending.tmp"))
                .forEach { check(!it.exists() || it.delete()) }
        }.isSuccess
    }

    private fun readReport(file: File): CrashReport {
        // Reads one byte past the cap so an oversized file fails the size check.
        val raw = ByteArray(MAX_CRASH_REPORT_BYTES + 1)
        var length = 0
        file.inputStream().use { input ->
            while (length < raw.size) {
                val read = input.read(raw, length, raw.size - length)
                if (read < 0) break
                length = length + read
            }
        }
        val textBytes = raw.copyOf(length)
        require(textBytes.size <= MAX_CRASH_REPORT_BYTES)
        // The strict decoder throws on malformed UTF-8 instead of substituting characters.
        val text = UTF_8.newDecoder().decode(ByteBuffer.wrap(textBytes)).toString()
        require(text.startsWith("UTC: ") && text.contains("\nException: "))
        return CrashReport(Instant.parse(text.substringBefore('\n').removePrefix("UTC: ")), text)
    }

    private fun slot(index: Int) = File(directory, "crash-$index.txt")

    private companion object {
        val lock = Any()
    }
}
