package de.pridavio.coverage

import de.pridavio.R

/**
 * User-visible processing stages of a ride contribution, each with a label
 * and an explanation string resource.
 *
 * Derived from existing upload rows via [ResearchProcessingStatusMapper].
 */
enum class ResearchProcessingStatus(val labelRes: Int, val explanationRes: Int) {
    /**
     * Also the result when a ride has no RIDE_EXPORT row or no known state matches.
     */
    ON_DEVICE(
        R.string.processing_on_device,
        R.string.processing_on_device_explanation
    ),
    UPLOADING(
        R.string.processing_uploading,
        R.string.processing_uploading_explanation
    ),
    WAITING_FOR_CONNECTION(
        R.string.processing_waiting_connection,
        R.string.processing_waiting_connection_explanation
    ),
    PROCESSING(
        R.string.processing_processing,
        R.string.processing_processing_explanation
    ),
    FINISHED(
        R.string.processing_complete,
        R.string.processing_complete_explanation
    ),
    /**
     * Reached only when no row for the ride is in any more advanced or active state.
     */
    PROBLEM(
        R.string.processing_problem,
        R.string.processing_problem_explanation
    )
}
