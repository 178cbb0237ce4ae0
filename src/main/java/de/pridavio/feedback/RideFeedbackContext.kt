package de.pridavio.feedback

/**
 * Diagnostic context of a ride for feedback.
 */
data class RideFeedbackContext(
    val rideId: String,
    val rideStatus: String,
    val processingStatus: String,
    val measurementQuality: String,
)
