/*
 * Builds the home screen's readiness summary from three availability flags, turns that summary
 * into cockpit pills, and decides from the upload consent whether the contribution section shows.
 */
package de.pridavio.ui.presentation

import de.pridavio.R
import de.pridavio.upload.ResearchUploadConsent

/**
 * Reads items by position, so it relies on homeReadiness keeping sensor, GPS and profile at
 * indices 0, 1 and 2. The pills show GPS first.
 */
internal fun HomeReadinessPresentation.cockpitPills(): List<CockpitReadinessPill> = listOf(
    CockpitReadinessPill(R.string.cockpit_gps, items[1].ready),
    CockpitReadinessPill(R.string.cockpit_sensors, items[0].ready),
    CockpitReadinessPill(R.string.cockpit_profile, items[2].ready),
)

fun uploadContributionVisible(consent: ResearchUploadConsent): Boolean =
    consent.allowsAutomaticUploads

internal fun homeReadiness(
    requiredSensorAvailable: Boolean,
    gpsAvailable: Boolean,
    profileComplete: Boolean,
): HomeReadinessPresentation {
    val items = listOf(
        ReadinessItem("Required sensor", requiredSensorAvailable),
        ReadinessItem("GPS", gpsAvailable),
        ReadinessItem("Recording profile", profileComplete, if (profileComplete) null else "COMPLETE PROFILE"),
    )
    return HomeReadinessPresentation(items.count { it.ready }, items.size, items)
}
