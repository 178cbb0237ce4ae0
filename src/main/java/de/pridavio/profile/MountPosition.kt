/*
 * Lists where a device can be mounted, each with a string resource for its display name; POCKET
 * and VEHICLE_STORAGE reuse the mount labels.
 */
package de.pridavio.profile

import androidx.annotation.StringRes
import de.pridavio.R

enum class MountPosition(
    @StringRes val displayNameRes: Int,
) {
    HANDLEBAR(R.string.position_handlebar),
    FORK_STEM(R.string.position_fork_stem),
    MIRROR_MOUNT(R.string.position_mirror),
    POCKET(R.string.mount_pocket),
    DASHBOARD(R.string.position_dashboard),
    WINDSHIELD(R.string.position_windshield),
    CENTER_CONSOLE(R.string.position_center_console),
    VEHICLE_STORAGE(R.string.mount_vehicle_storage),
    OTHER(R.string.vehicle_other),
    UNKNOWN(R.string.value_unknown),
}
