/*
 * Groups the UI visibility switches. forMode leaves the first four flags at their true defaults
 * and enables the four technical flags only in DEVELOPER mode.
 */
package de.pridavio.settings

data class ExperienceVisibility(
    val showPrimaryActions: Boolean = true,
    val showFailedStates: Boolean = true,
    val showRouteAccess: Boolean = true,
    val showResearchDisclaimer: Boolean = true,
    val showTechnicalIds: Boolean,
    val showDiagnostics: Boolean,
    val showProvenance: Boolean,
    val showStaticMetrics: Boolean,
) {
    companion object {
        /**
         * USER hides technical IDs, diagnostics, provenance and static metrics. Neither mode hides
         * primary actions, failed states, route access or the disclaimer.
         */
        fun forMode(mode: AppExperienceMode) = ExperienceVisibility(
            showTechnicalIds = mode == AppExperienceMode.DEVELOPER,
            showDiagnostics = mode == AppExperienceMode.DEVELOPER,
            showProvenance = mode == AppExperienceMode.DEVELOPER,
            showStaticMetrics = mode == AppExperienceMode.DEVELOPER,
        )
    }
}
