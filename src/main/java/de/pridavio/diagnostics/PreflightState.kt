/*
 * Preflight lifecycle states; only Running carries a seconds countdown, and only Complete carries
 * a result.
 */
package de.pridavio.diagnostics

sealed interface PreflightState {
    data object Idle : PreflightState
    data class Running(val remainingSeconds: Int) : PreflightState
    data class Complete(val result: PreflightResult) : PreflightState
    data object Cancelled : PreflightState
}
