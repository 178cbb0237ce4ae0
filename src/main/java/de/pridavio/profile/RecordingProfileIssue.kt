/*
 * Kinds of problem that validateRecordingProfile reports for a recording profile.
 */
package de.pridavio.profile

enum class RecordingProfileIssue {
    VEHICLE_TYPE,
    MANUFACTURER,
    MODEL,
    MOUNTING_TYPE,
    MOUNT_POSITION,
    INCONSISTENT_MOUNTING,
}
