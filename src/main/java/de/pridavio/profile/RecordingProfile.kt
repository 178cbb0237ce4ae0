package de.pridavio.profile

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
     * Recomputed on every read, so it always matches the current fields; each access to isComplete
     * or isIncomplete revalidates.
     */
    val validation: RecordingProfileValidation
        get() = validateRecordingProfile(this)

    val isComplete: Boolean get() = validation.isComplete
    val isIncomplete: Boolean get() = !isComplete

    /**
     * Blank fields become UNKNOWN_CONTEXT_VALUE; manufacturer and model are trimmed first, the
     * device model is not.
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
