/*
 * Defines the stored report type, the 16 KiB report cap, and a string prefix bounded by UTF-8
 * bytes.
 */
package de.pridavio.crash

import java.time.Instant

data class CrashReport(
    val occurredAt: Instant,
    val text: String,
)

const val MAX_CRASH_REPORT_BYTES = 16 * 1024

fun utf8Prefix(value: String, maxBytes: Int): String {
    var bytes = 0
    var index = 0
    while (index < value.length) {
        val codePoint = value.codePointAt(index)
        bytes += when {
            codePoint <= 0x7f -> 1
            codePoint <= 0x7ff -> 2
            codePoint <= 0xffff -> 3
            else -> 4
        }
        // Stops before the code point that would pass maxBytes, so surrogate pairs stay whole:
        // "aé€" with 5 gives "aé".
        if (bytes > maxBytes) break
        index += Character.charCount(codePoint)
    }
    return value.substring(0, index)
}
