/*
 * Persists the onboarding flag in a private SharedPreferences file whose name the caller supplies.
 */
package de.pridavio.settings

import android.content.Context
import android.content.SharedPreferences

internal class SharedAppSettingsPreferences(
    context: Context,
    preferencesFileName: String,
) : AppSettingsPreferences {
    private val preferences: SharedPreferences = context.getSharedPreferences(
        preferencesFileName,
        Context.MODE_PRIVATE,
    )

    /**
     * A missing key returns null rather than false. Any exception, such as a non-Boolean value
     * stored under the key, also returns null, so the store treats the flag as unset.
     */
    override fun readOnboardingCompleted(): Boolean? = runCatching {
        if (preferences.contains(KEY_RESEARCH_ONBOARDING_COMPLETED)) {
            preferences.getBoolean(KEY_RESEARCH_ONBOARDING_COMPLETED, false)
        } else {
            null
        }
    }.getOrNull()

    override fun writeOnboardingCompleted(value: Boolean) {
        // apply() writes to disk asynchronously, so the caller's StateFlow update does not wait
        // for the write.
        preferences.edit().putBoolean(KEY_RESEARCH_ONBOARDING_COMPLETED, value).apply()
    }

    private companion object {
        /**
         * Changing this key makes previously saved flags unreadable.
         */
        const val KEY_RESEARCH_ONBOARDING_COMPLETED = "research_onboarding_v1_completed"
    }
}
