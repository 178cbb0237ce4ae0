package de.pridavio.profile

/**
 * Every field defaults to UNKNOWN, so an unset field is never null or empty.
 */
data class RecordingContext(
    val deviceModel: String = "UNKNOWN",
    val motorcycleManufacturer: String = "UNKNOWN",
    val motorcycleModel: String = "UNKNOWN",
    val mountingType: String = "UNKNOWN",
    val mountPosition: String = "UNKNOWN",
    val vibrationDamper: String = "UNKNOWN",
    val vehicleType: String = "UNKNOWN",
    val vehicleManufacturer: String = "UNKNOWN",
    val vehicleModel: String = "UNKNOWN",
)
