/*
 * Lists selectable vehicle kinds, each tied to a string resource for its label.
 */
package de.pridavio.profile

import androidx.annotation.StringRes
import de.pridavio.R

enum class VehicleType(
    @param:StringRes val displayNameRes: Int,
) {
    MOTORCYCLE(R.string.vehicle_motorcycle),
    CAR(R.string.vehicle_car),
    OTHER(R.string.vehicle_other),
    UNKNOWN(R.string.value_unknown),
}
