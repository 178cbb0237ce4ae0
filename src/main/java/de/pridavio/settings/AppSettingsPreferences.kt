/*
 * Storage for the onboarding flag, where a null read means the flag is unknown.
 */
package de.pridavio.settings

interface AppSettingsPreferences {
    fun readOnboardingCompleted(): Boolean?

    fun writeOnboardingCompleted(value: Boolean)
}
