/*
 * Describes a recording session's device, vehicle and mounting setup, checks it for gaps and
 * contradictions, and flattens it into a string-based RecordingContext. The validation property
 * calls validateRecordingProfile again on every read, so isComplete and isIncomplete always
 * reflect the current field values. The tester lists give the allowed choices for each vehicle
 * type and mounting type. withVehicleType and withMountingType return copies that clear mount
 * choices which no longer fit, so changing the vehicle, then the mounting, then the position keeps
 * the profile consistent.
 */
package de.pridavio.profile

import android.os.Build

/**
 * Device, vehicle and mounting details describing a recording session.
 */
data class RecordingProfile(
    val deviceModel: String,
    val motorcycleManufacturer: String = "",
    val motorcycleModel: String = "",
    val mountingType: MountingType = MountingType.UNKNOWN,
    val mountPosition: MountPosition = MountPosition.UNKNOWN,
    val vibrationDamper: VibrationDamper = VibrationDamper.UNKNOWN,
    val vehicleType: VehicleType = VehicleType.MOTORCYCLE,
) {
    /**
     * Not cached: isComplete and isIncomplete each run the full validation again.
     */
    val validation: RecordingProfileValidation
        get() = validateRecordingProfile(this)

    val isComplete: Boolean get() = validation.isComplete
    val isIncomplete: Boolean get() = !isComplete

    /**
     * Manufacturer and model are trimmed, and blank ones become UNKNOWN_CONTEXT_VALUE ("  " gives
     * "UNKNOWN"). The device model is not trimmed and is replaced only when blank. Enum fields are
     * passed by their constant names.
     */
    fun snapshot(): RecordingContext {
        val manufacturer = motorcycleManufacturer.trim().ifBlank { UNKNOWN_CONTEXT_VALUE }
        val model = motorcycleModel.trim().ifBlank { UNKNOWN_CONTEXT_VALUE }
        // Manufacturer and model fill two field pairs of the context.
        return RecordingContext(
            deviceModel.ifBlank { UNKNOWN_CONTEXT_VALUE },
            manufacturer,
            model,
            mountingType.name,
            mountPosition.name,
            vibrationDamper.name,
            vehicleType.name,
            manufacturer,
            model,
        )
    }
}

const val UNKNOWN_CONTEXT_VALUE = "UNKNOWN"

val testerVehicleTypes = listOf(
    VehicleType.MOTORCYCLE,
    VehicleType.CAR,
    VehicleType.OTHER,
)

/**
 * UNKNOWN gets the same choices as OTHER.
 */
fun testerMountingTypes(vehicleType: VehicleType): List<MountingType> = when (vehicleType) {
    VehicleType.MOTORCYCLE -> listOf(
        MountingType.FIXED_MOTORCYCLE_MOUNT,
        MountingType.POCKET,
        MountingType.OTHER,
    )
    VehicleType.CAR -> listOf(
        MountingType.FIXED_VEHICLE_MOUNT,
        MountingType.VEHICLE_STORAGE,
        MountingType.POCKET,
        MountingType.OTHER,
    )
    VehicleType.OTHER -> listOf(
        MountingType.POCKET,
        MountingType.OTHER,
    )
    VehicleType.UNKNOWN -> listOf(
        MountingType.POCKET,
        MountingType.OTHER,
    )
}

/**
 * UNKNOWN yields an empty list, so no position passes the membership checks used by
 * withMountingType and validateRecordingProfile.
 */
fun testerMountPositions(mountingType: MountingType): List<MountPosition> = when (mountingType) {
    MountingType.FIXED_MOTORCYCLE_MOUNT -> listOf(
        MountPosition.HANDLEBAR,
        MountPosition.FORK_STEM,
        MountPosition.MIRROR_MOUNT,
        MountPosition.OTHER,
    )
    MountingType.FIXED_VEHICLE_MOUNT -> listOf(
        MountPosition.DASHBOARD,
        MountPosition.WINDSHIELD,
        MountPosition.CENTER_CONSOLE,
        MountPosition.OTHER,
    )
    MountingType.VEHICLE_STORAGE -> listOf(
        MountPosition.VEHICLE_STORAGE,
        MountPosition.CENTER_CONSOLE,
        MountPosition.OTHER,
    )
    MountingType.POCKET -> listOf(MountPosition.POCKET)
    MountingType.HANDHELD -> listOf(MountPosition.OTHER)
    MountingType.OTHER -> listOf(
        MountPosition.HANDLEBAR,
        MountPosition.FORK_STEM,
        MountPosition.MIRROR_MOUNT,
        MountPosition.POCKET,
        MountPosition.DASHBOARD,
        MountPosition.WINDSHIELD,
        MountPosition.CENTER_CONSOLE,
        MountPosition.VEHICLE_STORAGE,
        MountPosition.OTHER,
    )
    MountingType.UNKNOWN -> emptyList()
}

/**
 * Keeps the mounting type if it is still UNKNOWN or fits the new vehicle; otherwise both type and
 * position reset. For example, CAR with FIXED_VEHICLE_MOUNT switched to MOTORCYCLE gives UNKNOWN
 * and UNKNOWN.
 */
fun RecordingProfile.withVehicleType(vehicleType: VehicleType): RecordingProfile {
    val updated = copy(vehicleType = vehicleType)
    if (updated.mountingType == MountingType.UNKNOWN || isMountingTypeConsistent(vehicleType, updated.mountingType)) {
        return updated
    }
    return updated.copy(
        mountingType = MountingType.UNKNOWN,
        mountPosition = MountPosition.UNKNOWN,
    )
}

fun RecordingProfile.withMountingType(mountingType: MountingType): RecordingProfile {
    val mountPosition = when (mountingType) {
        // POCKET allows only the POCKET position, so it is set directly. For any other type, the
        // current position survives only if it is in that type's list: HANDLEBAR is kept for OTHER
        // but becomes UNKNOWN for FIXED_VEHICLE_MOUNT. The vehicle type is not checked here.
        MountingType.POCKET -> MountPosition.POCKET
        else -> this.mountPosition.takeIf { it in testerMountPositions(mountingType) }
            ?: MountPosition.UNKNOWN
    }
    return copy(
        mountingType = mountingType,
        mountPosition = mountPosition,
    )
}

/**
 * Each failing check adds one issue to the set, so a profile can report several at once.
 */
fun validateRecordingProfile(profile: RecordingProfile): RecordingProfileValidation {
    val issues = buildSet {
        if (profile.vehicleType == VehicleType.UNKNOWN) add(RecordingProfileIssue.VEHICLE_TYPE)
        if (profile.motorcycleManufacturer.isBlank()) add(RecordingProfileIssue.MANUFACTURER)
        if (profile.motorcycleModel.isBlank()) add(RecordingProfileIssue.MODEL)
        if (profile.mountingType == MountingType.UNKNOWN) add(RecordingProfileIssue.MOUNTING_TYPE)
        if (profile.mountPosition == MountPosition.UNKNOWN) add(RecordingProfileIssue.MOUNT_POSITION)
        // Only checked once all three fields are known, so an UNKNOWN field reports just its own
        // issue. For example, MOTORCYCLE, POCKET and HANDLEBAR fails because POCKET allows only
        // POCKET.
        if (profile.vehicleType != VehicleType.UNKNOWN &&
            profile.mountingType != MountingType.UNKNOWN &&
            profile.mountPosition != MountPosition.UNKNOWN &&
            (
                !isMountingTypeConsistent(profile.vehicleType, profile.mountingType) ||
                    profile.mountPosition !in testerMountPositions(profile.mountingType)
                )
        ) {
            add(RecordingProfileIssue.INCONSISTENT_MOUNTING)
        }
    }

    return RecordingProfileValidation(issues = issues)
}

/**
 * OTHER accepts any known mounting type; an UNKNOWN vehicle accepts none.
 */
private fun isMountingTypeConsistent(vehicleType: VehicleType, mountingType: MountingType): Boolean =
    when (vehicleType) {
        VehicleType.MOTORCYCLE -> mountingType in setOf(
            MountingType.FIXED_MOTORCYCLE_MOUNT,
            MountingType.POCKET,
            MountingType.OTHER,
            MountingType.HANDHELD,
        )
        VehicleType.CAR -> mountingType in setOf(
            MountingType.FIXED_VEHICLE_MOUNT,
            MountingType.VEHICLE_STORAGE,
            MountingType.POCKET,
            MountingType.OTHER,
            MountingType.HANDHELD,
        )
        VehicleType.OTHER -> mountingType != MountingType.UNKNOWN
        VehicleType.UNKNOWN -> false
    }

/**
 * Capitalizes the manufacturer's first letter, trims both parts, drops blank parts and exact
 * duplicates, then joins them with a space. "google" and "Pixel 7" give "Google Pixel 7". "Google"
 * twice gives "Google", but "samsung" twice gives "Samsung samsung". Both blank gives
 * UNKNOWN_CONTEXT_VALUE.
 */
fun detectedDeviceModel(
    manufacturer: String = Build.MANUFACTURER,
    model: String = Build.MODEL,
): String {
    val normalizedManufacturer = manufacturer.trim()
        .replaceFirstChar { firstChar -> firstChar.uppercase() }
    return listOf(normalizedManufacturer, model.trim())
        .filter { it.isNotBlank() }
        .distinct()
        .joinToString(" ")
        .ifBlank { UNKNOWN_CONTEXT_VALUE }
}
