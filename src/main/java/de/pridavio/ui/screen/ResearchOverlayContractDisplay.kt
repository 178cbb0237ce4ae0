/*
 * Fixed display strings that name the analysis method and warn how its output must be read.
 */
package de.pridavio.ui.screen

object ResearchOverlayContractDisplay {
    const val analysisMethod = "SHADOW_RETENTION_CLASSIFICATION"
    const val disclaimer = "High activity is not a road-quality or road-damage classification."
    const val pocketWarning = "Pocket-mounted recordings may contain substantial rider and device movement."
}
