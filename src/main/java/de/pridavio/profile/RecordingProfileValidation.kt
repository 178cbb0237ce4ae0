/*
 * Derives completion flags from a set of profile issues, grouping them into vehicle and placement
 * sections.
 */
package de.pridavio.profile

data class RecordingProfileValidation(
    val issues: Set<RecordingProfileIssue>,
) {
    val isComplete: Boolean get() = issues.isEmpty()
    /**
     * True when no vehicle issue is present; an empty set makes every flag true.
     */
    val vehicleComplete: Boolean
        get() = issues.none {
            it == RecordingProfileIssue.VEHICLE_TYPE ||
                it == RecordingProfileIssue.MANUFACTURER ||
                it == RecordingProfileIssue.MODEL
        }
    val placementComplete: Boolean
        get() = issues.none {
            it == RecordingProfileIssue.MOUNTING_TYPE ||
                it == RecordingProfileIssue.MOUNT_POSITION ||
                it == RecordingProfileIssue.INCONSISTENT_MOUNTING
        }
}
