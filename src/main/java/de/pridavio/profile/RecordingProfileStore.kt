/*
 * Keeps a recording profile in private shared preferences and exposes it as a StateFlow. The
 * stored values are read once at construction to seed the flow. Save trims the names, writes them
 * and four enum fields, then publishes the result. Enums are stored by constant name and read back
 * with a fallback.
 */
package de.pridavio.profile

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Persists only user-provided and device-detectable profile information. */
class RecordingProfileStore(
    context: Context,
    preferencesFileName: String = FILE_NAME,
) {
    private val preferences = context.applicationContext.getSharedPreferences(
        preferencesFileName,
        Context.MODE_PRIVATE,
    )
    /**
     * This must come after preferences: initializers run in order, and load reads preferences.
     */
    private val mutableProfile = MutableStateFlow(load())
    val profile: StateFlow<RecordingProfile> = mutableProfile

    fun save(profile: RecordingProfile) {
        // The device model is never taken from the argument. Names are trimmed, so "  Honda " is
        // stored as "Honda".
        val detectedProfile = profile.copy(
            deviceModel = detectedDeviceModel(),
            motorcycleManufacturer = profile.motorcycleManufacturer.trim(),
            motorcycleModel = profile.motorcycleModel.trim(),
        )
        // The device model is not persisted; load computes it again. apply queues the write
        // without waiting for the disk.
        preferences.edit()
            .putString(KEY_MANUFACTURER, detectedProfile.motorcycleManufacturer)
            .putString(KEY_MODEL, detectedProfile.motorcycleModel)
            .putString(KEY_VEHICLE_TYPE, detectedProfile.vehicleType.name)
            .putString(KEY_MOUNTING_TYPE, detectedProfile.mountingType.name)
            .putString(KEY_MOUNT_POSITION, detectedProfile.mountPosition.name)
            .putString(KEY_VIBRATION_DAMPER, detectedProfile.vibrationDamper.name)
            .apply()
        // The flow gets the trimmed copy, so collectors see exactly what was stored.
        mutableProfile.value = detectedProfile
    }

    fun load(): RecordingProfile {
        val manufacturer = preferences.getString(KEY_MANUFACTURER, "").orEmpty()
        val model = preferences.getString(KEY_MODEL, "").orEmpty()
        // Used only when vehicle-type is missing or unreadable. For example, a stored manufacturer
        // "Yamaha" with no type gives MOTORCYCLE.
        val legacyVehicleType = if (manufacturer.isBlank() && model.isBlank()) {
            VehicleType.UNKNOWN
        } else {
            VehicleType.MOTORCYCLE
        }
        return RecordingProfile(
            deviceModel = detectedDeviceModel(),
            motorcycleManufacturer = manufacturer,
            motorcycleModel = model,
            mountingType = preferences.readEnum(KEY_MOUNTING_TYPE, MountingType.UNKNOWN),
            mountPosition = preferences.readEnum(KEY_MOUNT_POSITION, MountPosition.UNKNOWN),
            vibrationDamper = preferences.readEnum(KEY_VIBRATION_DAMPER, VibrationDamper.UNKNOWN),
            vehicleType = preferences.readEnum(KEY_VEHICLE_TYPE, legacyVehicleType),
        )
    }

    /**
     * A missing key, or a name with no matching constant, returns the fallback. In the second case
     * enumValueOf throws and runCatching absorbs it.
     */
    private inline fun <reified T : Enum<T>> SharedPreferences.readEnum(
        key: String,
        fallback: T,
    ): T = getString(key, null)
        ?.let { stored -> runCatching { enumValueOf<T>(stored) }.getOrNull() }
        ?: fallback

    companion object {
        /**
         * Renaming any of these strings leaves saved values unread, so load falls back to its
         * defaults.
         */
        private const val FILE_NAME = "recording-profile-v1"
        private const val KEY_MANUFACTURER = "motorcycle-manufacturer"
        private const val KEY_MODEL = "motorcycle-model"
        private const val KEY_VEHICLE_TYPE = "vehicle-type"
        private const val KEY_MOUNTING_TYPE = "mounting-type"
        private const val KEY_MOUNT_POSITION = "mount-position"
        private const val KEY_VIBRATION_DAMPER = "vibration-damper"
    }
}
