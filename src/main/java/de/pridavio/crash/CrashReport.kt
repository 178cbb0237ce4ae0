package de.pridavio.crash

import java.time.Instant

/**
 * A stored report; occurredAt is parsed from its first "UTC: " line.
 */
data class CrashReport(
    val occurredAt: Instant,
    val text: String,
)
