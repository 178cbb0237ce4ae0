/*
 * Turns ride states, status codes, health levels and an overlay flag into UserStatusPresentation
 * values that pair a label string resource, an explanation string resource and a tone. Each public
 * method is a plain lookup. String codes are matched exactly and case-sensitively, and a code that
 * is not listed drops into a fallback entry instead of failing. Every result is built through the
 * private status helper, and the object keeps no state, so calls can happen in any order. capture
 * hands stale-location cases to location so that both show the same wording.
 */
package de.pridavio.ui.presentation

import de.pridavio.R
import de.pridavio.diagnostics.CaptureHealthLevel
import de.pridavio.ride.RideState

object UserStatusMapper {
    /**
     * Null, an empty string or a lower-case "recording" all reach the neutral unavailable entry.
     */
    fun rideStatus(value: String?): UserStatusPresentation = when (value) {
        "RECORDING" -> status(R.string.status_ride_recording, R.string.status_ride_recording_explanation, PresentationTone.POSITIVE)
        "INTERRUPTED" -> status(R.string.status_ride_interrupted, R.string.status_ride_interrupted_explanation, PresentationTone.WARNING)
        "COMPLETED" -> status(R.string.status_ride_completed, R.string.status_ride_completed_explanation, PresentationTone.POSITIVE)
        "FAILED" -> status(R.string.status_ride_save_problem, R.string.status_ride_save_problem_explanation, PresentationTone.CRITICAL)
        else -> status(R.string.status_unavailable, R.string.status_unavailable_explanation, PresentationTone.NEUTRAL)
    }

    /**
     * The when has no else, so the compiler requires every RideState to be handled. Failed is
     * matched by type, so any data it carries does not affect the result.
     */
    fun liveRide(state: RideState): UserStatusPresentation = when (state) {
        RideState.Idle -> status(R.string.status_ready_to_ride, R.string.status_ready_to_ride_explanation, PresentationTone.POSITIVE)
        RideState.Starting -> status(R.string.status_starting_recording, R.string.status_starting_recording_explanation, PresentationTone.NEUTRAL)
        RideState.Recording -> status(R.string.status_recording_ride, R.string.status_recording_ride_explanation, PresentationTone.POSITIVE)
        RideState.Stopping -> status(R.string.status_saving_ride, R.string.status_saving_ride_explanation, PresentationTone.NEUTRAL)
        RideState.Stopped -> status(R.string.status_ride_saved, R.string.status_ride_saved_explanation, PresentationTone.POSITIVE)
        is RideState.Failed -> status(R.string.status_recording_problem, R.string.status_recording_problem_explanation, PresentationTone.CRITICAL)
    }

    /**
     * USABLE is shown with the "good" label. Null or any unlisted value counts as not assessed,
     * with a neutral tone rather than a warning.
     */
    fun measurementQuality(value: String?): UserStatusPresentation = when (value) {
        "EXCELLENT" -> status(R.string.status_quality_excellent, R.string.status_quality_excellent_explanation, PresentationTone.POSITIVE)
        "USABLE" -> status(R.string.status_quality_good, R.string.status_quality_good_explanation, PresentationTone.POSITIVE)
        "LIMITED" -> status(R.string.status_quality_limited, R.string.status_quality_limited_explanation, PresentationTone.WARNING)
        "NOT_RECOMMENDED" -> status(R.string.status_quality_not_recommended, R.string.status_quality_not_recommended_explanation, PresentationTone.CRITICAL)
        else -> status(R.string.status_quality_not_assessed, R.string.status_quality_not_assessed_explanation, PresentationTone.NEUTRAL)
    }

    /**
     * Takes one reason code at a time. An unrecognised code gets a warning-toned review entry
     * rather than a neutral one, so an unknown reason still draws attention.
     */
    fun qualityReason(code: String): UserStatusPresentation = when (code) {
        "LOCATION_COVERAGE_POOR" -> status(R.string.status_gps_incomplete, R.string.status_gps_incomplete_explanation, PresentationTone.WARNING)
        "LOCATION_ACCURACY_LIMITED" -> status(R.string.status_gps_accuracy_limited, R.string.status_gps_accuracy_limited_explanation, PresentationTone.WARNING)
        "SENSOR_CONTINUITY_POOR" -> status(R.string.status_sensor_interrupted, R.string.status_sensor_interrupted_explanation, PresentationTone.WARNING)
        "HIGH_MOUNTING_INSTABILITY" -> status(R.string.status_mount_movement, R.string.status_mount_movement_explanation, PresentationTone.WARNING)
        "REQUIRED_SENSOR_MISSING" -> status(R.string.status_sensor_missing, R.string.status_sensor_missing_explanation, PresentationTone.CRITICAL)
        "RECORDING_CONTEXT_INCOMPLETE" -> status(R.string.status_context_incomplete, R.string.status_context_incomplete_explanation, PresentationTone.WARNING)
        "WRITER_ERROR", "INTEGRITY_FAILED" -> status(R.string.status_save_failed, R.string.status_save_failed_explanation, PresentationTone.CRITICAL)
        else -> status(R.string.status_quality_review, R.string.status_quality_review_explanation, PresentationTone.WARNING)
    }

    /**
     * The three permission codes share one entry. Any other unlisted code is shown as idle with a
     * neutral tone.
     */
    fun location(statusCode: String): UserStatusPresentation = when (statusCode) {
        "READY" -> status(R.string.status_gps_ready, R.string.status_gps_ready_explanation, PresentationTone.POSITIVE)
        // Receiving shares the "ready" label and only differs in its explanation.
        "RECEIVING" -> status(R.string.status_gps_ready, R.string.status_gps_receiving_explanation, PresentationTone.POSITIVE)
        "WAITING_FOR_FIX" -> status(R.string.status_gps_waiting, R.string.status_gps_waiting_explanation, PresentationTone.WARNING)
        "NOT_GRANTED", "PERMISSION_DENIED", "PERMISSION_REQUIRED" -> status(R.string.status_gps_permission, R.string.status_gps_permission_explanation, PresentationTone.WARNING)
        "LOCATION_STALE" -> status(R.string.status_gps_temporary, R.string.status_gps_temporary_explanation, PresentationTone.WARNING)
        "ERROR" -> status(R.string.status_gps_unavailable, R.string.status_gps_unavailable_explanation, PresentationTone.CRITICAL)
        else -> status(R.string.status_gps_idle, R.string.status_gps_idle_explanation, PresentationTone.NEUTRAL)
    }

    // Specific reasons take precedence over the overall health level; a missing fix is shown as stale location.
    fun capture(level: CaptureHealthLevel, reasons: List<String>): UserStatusPresentation = when {
        // The first matching branch wins, so their order sets priority. For example, reasons
        // ["LOCATION_STALE", "WRITER_ERROR"] with level HEALTHY give save-failed and critical, not
        // stale location.
        reasons.contains("WRITER_ERROR") -> status(R.string.status_save_failed, R.string.status_capture_stop_safely, PresentationTone.CRITICAL)
        // location has no entry for LOCATION_FIX_MISSING, so it is passed as LOCATION_STALE to get
        // the temporary-GPS wording and warning tone. This check must stay above the generic
        // _STALE branch, which would otherwise catch LOCATION_STALE too.
        reasons.contains("LOCATION_STALE") || reasons.contains("LOCATION_FIX_MISSING") -> location("LOCATION_STALE")
        // Any other code ending in _STALE gives sensor-interrupted with the stale-stream
        // explanation, whatever the level.
        reasons.any { it.endsWith("_STALE") } -> status(R.string.status_sensor_interrupted, R.string.status_sensor_stream_stale, PresentationTone.WARNING)
        // Reached only when no reason matched, so the level decides. An empty list with HEALTHY
        // gives the normal positive entry, and any level other than HEALTHY or WARNING gives
        // critical.
        level == CaptureHealthLevel.HEALTHY -> status(R.string.status_capture_normal, R.string.status_capture_normal_explanation, PresentationTone.POSITIVE)
        level == CaptureHealthLevel.WARNING -> status(R.string.status_capture_warning, R.string.status_capture_warning_explanation, PresentationTone.WARNING)
        else -> status(R.string.status_recording_problem, R.string.status_capture_critical_explanation, PresentationTone.CRITICAL)
    }

    /**
     * Unlike the other lookups, the fallback here is critical. Any unlisted value, including an
     * empty string, is shown as invalid.
     */
    fun staticCheck(value: String): UserStatusPresentation = when (value) {
        "PASS" -> status(R.string.status_static_pass, R.string.status_static_pass_explanation, PresentationTone.POSITIVE)
        "PASS_WITH_WARNINGS" -> status(R.string.status_static_warning, R.string.status_static_warning_explanation, PresentationTone.WARNING)
        "REVIEW_RECOMMENDED" -> status(R.string.status_static_review, R.string.status_static_review_explanation, PresentationTone.WARNING)
        else -> status(R.string.status_static_invalid, R.string.status_static_invalid_explanation, PresentationTone.CRITICAL)
    }

    /**
     * Null or an unlisted value is shown as insufficient activity with a neutral tone.
     */
    fun activity(value: String?): UserStatusPresentation = when (value) {
        "ACTIVE" -> status(R.string.status_activity, R.string.status_activity_explanation, PresentationTone.NEUTRAL)
        "HIGH_ACTIVITY" -> status(R.string.status_activity_high, R.string.status_activity_high_explanation, PresentationTone.WARNING)
        "BASELINE" -> status(R.string.status_activity_low, R.string.status_activity_low_explanation, PresentationTone.NEUTRAL)
        "ORIENTATION_UNSTABLE" -> status(R.string.status_orientation_changed, R.string.status_orientation_changed_explanation, PresentationTone.WARNING)
        else -> status(R.string.status_activity_insufficient, R.string.status_activity_insufficient_explanation, PresentationTone.NEUTRAL)
    }

    /**
     * The missing case is neutral, not a warning.
     */
    fun overlayAvailable(available: Boolean): UserStatusPresentation = if (available) {
        status(R.string.status_overlay_available, R.string.status_overlay_available_explanation, PresentationTone.POSITIVE)
    } else {
        status(R.string.status_overlay_missing, R.string.status_overlay_missing_explanation, PresentationTone.NEUTRAL)
    }

    /**
     * Every public method builds its result here. The resource ids are passed through unchanged
     * and are not checked.
     */
    private fun status(label: Int, explanation: Int, tone: PresentationTone) = UserStatusPresentation(
        labelRes = label,
        explanationRes = explanation,
        tone = tone,
    )
}
