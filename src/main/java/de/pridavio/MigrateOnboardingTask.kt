/*
 * Launch-time task that marks onboarding complete only when the legacy-profile migration flag
 * given at construction is true; otherwise it does nothing.
 */
package de.pridavio

import de.pridavio.settings.AppSettingsStore

private class MigrateOnboardingTask(
    private val migrateCompleteLegacyProfileOnLaunch: Boolean,
    private val appSettingsStore: AppSettingsStore,
) : suspend () -> Unit {
    override suspend fun invoke() {
        if (migrateCompleteLegacyProfileOnLaunch) appSettingsStore.completeOnboarding()
    }
}
