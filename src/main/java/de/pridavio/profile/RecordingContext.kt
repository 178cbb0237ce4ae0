/*
 * Holds the device and vehicle setup for a recording as plain strings, each defaulting to
 * UNKNOWN_CONTEXT_VALUE so unset fields still carry a value.
 */
package de.pridavio.profile

data class RecordingContext(
    val deviceModel: String = UNKNOWN_CONTEXT_VALUE,
    val motorcycleManufacturer: String = UNKNOWN_CONTEXT_VALUE,
    val motorcycleModel: String = UNKNOWN_CONTEXT_VALUE,
    val mountingType: String = UNKNOWN_CONTEXT_VALUE,
    val mountPosition: String = UNKNOWN_CONTEXT_VALUE,
    val vibrationDamper: String = UNKNOWN_CONTEXT_VALUE,
    val vehicleType: String = UNKNOWN_CONTEXT_VALUE,
    val vehicleManufacturer: String = UNKNOWN_CONTEXT_VALUE,
    val vehicleModel: String = UNKNOWN_CONTEXT_VALUE,
)
