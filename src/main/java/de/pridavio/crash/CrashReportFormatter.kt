/*
 * Builds a text crash report within MAX_CRASH_REPORT_BYTES: a header line for each of time, build,
 * SDK and thread, then each exception in the cause chain with its frames. The local line function
 * tracks the remaining byte budget; once a line does not fit, it and every later line are dropped
 * and a closing marker is added.
 */
package de.pridavio.crash

import java.time.Instant
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.text.Charsets.UTF_8

object CrashReportFormatter {
    fun format(at: Instant, metadata: CrashMetadata, threadName: String, error: Throwable): String {
        val builder = StringBuilder()
        // Reserves room for the trailing marker; it is ASCII, so its length equals its byte count.
        var remaining = MAX_CRASH_REPORT_BYTES - "[truncated]\n".length
        var truncated = false

        fun line(value: String) {
            if (truncated) return
            val encoded = (value + "\n").toByteArray(UTF_8).size
            if (encoded > remaining) {
                truncated = true
                return
            }
            builder.append(value).append('\n')
            remaining -= encoded
        }

        line("UTC: $at")
        line("App: ${field(metadata.appVersion)} (${metadata.versionCode})")
        line("Source: ${field(metadata.sourceCommit.take(12))}")
        line("Android SDK: ${metadata.sdk}")
        line("Thread: ${field(threadName)}")
        val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = error
        var depth = 0
        // Follows causes at most 16 levels deep; the identity set stops the loop on a cause cycle.
        while (current != null && !truncated && depth < 16 && visited.add(current)) {
            line("Exception: ${field(current.javaClass.name)}")
            val frames = current.stackTrace
            for (frame in frames.take(256)) {
                line("  ${field(frame.className)}.${field(frame.methodName)}:${frame.lineNumber}")
                if (truncated) break
            }
            // Frames past 256 are left out, so the report is marked truncated.
            if (frames.size > 256) truncated = true
            current = current.cause
            depth += 1
        }
        // A cause left unprinted because of the depth limit or a cycle also counts as truncation.
        if (current != null) truncated = true
        if (truncated) builder.append("[truncated]\n")
        return builder.toString()
    }

    // Limits a value to 256 chars and replaces control and format characters so each entry stays on one line.
    private fun field(value: String): String = value.take(256).replace(Regex("[\\p{Cc}\\p{Cf}]"), "_")
}
