/*
 * Lists how a device is mounted, each with a string resource for its display name; several labels
 * are shared with MountPosition.
 */
package de.pridavio.profile

import androidx.annotation.StringRes
import de.pridavio.R

enum class MountingType(
    @StringRes val displayNameRes: Int,
) {
    FIXED_MOTORCYCLE_MOUNT(R.string.mount_fixed_motorcycle),
    FIXED_VEHICLE_MOUNT(R.string.mount_fixed_vehicle),
    VEHICLE_STORAGE(R.string.mount_vehicle_storage),
    HANDHELD(R.string.mount_handheld),
    POCKET(R.string.mount_pocket),
    OTHER(R.string.vehicle_other),
    UNKNOWN(R.string.value_unknown),
}
