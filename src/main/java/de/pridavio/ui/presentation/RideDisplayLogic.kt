/*
 * Maps ride state, readiness and location inputs to status presentations through UserStatusMapper,
 * and picks duration and headline display forms. The GPS helpers reduce their inputs to one
 * location code before calling UserStatusMapper.location.
 */
package de.pridavio.ui.presentation

import de.pridavio.R
import de.pridavio.ride.RideState

/*
 * Helpers that turn raw ride state into what the user sees.
 */

/** The status presented on the home screen for the currently known ride state. */
internal fun homeStatus(
    state: RideState,
    readiness: HomeReadinessPresentation,
    gpsStatus: UserStatusPresentation = UserStatusMapper.location("WAITING_FOR_FIX"),
): UserStatusPresentation = when (state) {
    is RideState.Idle, is RideState.Stopped -> {
        // Setup problems take precedence only while no ride runs; when there are none, the ride
        // state's own status is shown.
        homeSetupProblem(readiness, gpsStatus) ?: UserStatusMapper.liveRide(state)
    }
    else -> UserStatusMapper.liveRide(state)
}

internal fun homeSetupProblem(
    readiness: HomeReadinessPresentation,
    gpsStatus: UserStatusPresentation,
): UserStatusPresentation? = when {
    readiness.allReady -> null
    // If the only unmet item is the one at index 1, the passed GPS status replaces the generic
    // warning; e.g. 3 of 4 ready with items[1] unready returns gpsStatus.
    readiness.problems.size == 1 && !readiness.items[1].ready -> gpsStatus
    else -> UserStatusPresentation(
        R.string.status_setup_incomplete,
        R.string.status_setup_incomplete_explanation,
        PresentationTone.WARNING,
    )
}

/**
 * The GPS status shown when no ride is running.
 */
internal fun homeGpsStatus(
    permissionGranted: Boolean,
    statusCode: String,
    hasLocationError: Boolean,
): UserStatusPresentation {
    // Order sets precedence: a missing permission hides any error, and an error hides the status
    // code.
    val code = when {
        !permissionGranted -> "NOT_GRANTED"
        hasLocationError -> "ERROR"
        // Outside a ride, a stopped location status is shown as ready.
        statusCode == "STOPPED" -> "READY"
        else -> statusCode
    }
    return UserStatusMapper.location(code)
}

internal fun recordingGpsStatus(
    permissionGranted: Boolean,
    statusCode: String,
    hasLocationError: Boolean,
    hasLocationFix: Boolean,
    reasonCodes: List<String>,
): UserStatusPresentation {
    val code = when {
        !permissionGranted -> "NOT_GRANTED"
        hasLocationError || statusCode == "ERROR" -> "ERROR"
        "LOCATION_FIX_MISSING" in reasonCodes ->
            "WAITING_FOR_FIX"
        "LOCATION_STALE" in reasonCodes ->
            "LOCATION_STALE"
        // Checked after the reason codes, so a stale location reports as stale even without a fix.
        !hasLocationFix || statusCode == "STOPPED" ->
            "WAITING_FOR_FIX"
        else -> statusCode
    }
    return UserStatusMapper.location(code)
}

/**
 * Negative input clamps to zero and values truncate: 150 s gives MINUTES 2, 3,725 s gives
 * HOURS_MINUTES with 1 and 2.
 */
internal fun contributionDuration(durationNanos: Long): ContributionDuration {
    val seconds = durationNanos.coerceAtLeast(0L) / 1_000_000_000L
    return when {
        seconds < 60L -> ContributionDuration(ContributionDurationUnit.SECONDS, seconds)
        seconds < 3_600L -> ContributionDuration(ContributionDurationUnit.MINUTES, seconds / 60L)
        else -> ContributionDuration(ContributionDurationUnit.HOURS_MINUTES, seconds / 3_600L, seconds / 60L % 60L)
    }
}

/** Headline for the ride screen. */
internal fun rideHeadline(routeLoaded: Boolean, distanceMeters: Double?): RideHeadline = when {
    !routeLoaded -> RideHeadline.LOADING
    // Null, NaN, infinite or non-positive distances fall back to DURATION.
    distanceMeters?.isFinite() == true && distanceMeters > 0.0 -> RideHeadline.DISTANCE
    else -> RideHeadline.DURATION
}
