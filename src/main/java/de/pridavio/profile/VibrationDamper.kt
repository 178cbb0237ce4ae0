/*
 * Lists damper answers, each paired with a string resource that labels it.
 */
package de.pridavio.profile

import androidx.annotation.StringRes
import de.pridavio.R

enum class VibrationDamper(@param:StringRes val displayNameRes: Int) {
    YES(R.string.damper_yes),
    NO(R.string.damper_no),
    UNKNOWN(R.string.value_unknown),
}
