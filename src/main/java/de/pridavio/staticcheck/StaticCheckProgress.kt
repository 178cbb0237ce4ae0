/*
 * Snapshot of a static check's progress; defaults describe an idle check.
 */
package de.pridavio.staticcheck

data class StaticCheckProgress(
    val state: StaticCheckState = StaticCheckState.IDLE,
    val secondsRemaining: Int = 0,
    val resultId: String? = null,
    val message: String? = null,
)
