/*
 * Stores one presentation-mode string in a private SharedPreferences file, read and written under
 * a single fixed key.
 */
package de.pridavio.settings

import android.content.Context
import android.content.SharedPreferences

internal class SharedExperienceModePreferences(
    context: Context
) : ExperienceModePreferences {
    private val preferences: SharedPreferences = context.getSharedPreferences(
        FILE_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * Yields null until the first write.
     */
    override fun read(): String? =
        preferences.getString(KEY_MODE, null)

    override fun write(value: String) {
        preferences.edit()
            .putString(KEY_MODE, value)
            .apply()
    }

    private companion object {
        const val FILE_NAME = "app_experience"
        const val KEY_MODE = "presentation_mode"
    }
}
