/*
 * Holds the onboarding-completed flag as a StateFlow that can be true, false or null and is loaded
 * once from preferences. Each mutator writes storage first and then updates the flow. The
 * companion's pure functions combine that flag with profile completeness, and callers pass in the
 * current values.
 */
package de.pridavio.settings

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppSettingsStore(
    private val preferences: AppSettingsPreferences,
) {
    constructor(
        context: Context,
        preferencesFileName: String = FILE_NAME,
    ) : this(SharedAppSettingsPreferences(context.applicationContext, preferencesFileName))

    private val mutableOnboardingCompleted =
        MutableStateFlow(preferences.readOnboardingCompleted())
    val onboardingCompleted: StateFlow<Boolean?> = mutableOnboardingCompleted.asStateFlow()

    fun completeOnboarding() {
        preferences.writeOnboardingCompleted(true)
        mutableOnboardingCompleted.value = true
    }

    fun reopenOnboarding() {
        preferences.writeOnboardingCompleted(false)
        mutableOnboardingCompleted.value = false
    }

    companion object {
        /**
         * Renaming this file points the store at a different preferences file and loses the saved
         * flag.
         */
        const val FILE_NAME: String = "app-settings-v1"

        fun shouldShowOnboarding(
            completed: Boolean?,
            profileComplete: Boolean,
            freshIntroductionStarted: Boolean = false,
        ): Boolean = when {
            // An introduction that has just started keeps showing until completion is stored as
            // true, even if the profile is complete.
            freshIntroductionStarted && completed != true -> true
            completed == true -> !profileComplete
            // An unset flag acts like completed, so onboarding shows only while the profile is
            // incomplete. An explicit false reaches else and always shows.
            completed == null -> !profileComplete
            else -> true
        }

        /**
         * True only when the flag is unset and the profile is already complete.
         */
        fun shouldMigrateCompleteProfile(
            completed: Boolean?,
            profileComplete: Boolean,
        ): Boolean = completed == null && profileComplete
    }
}
