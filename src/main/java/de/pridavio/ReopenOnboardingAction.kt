/*
 * Exposes reopening onboarding on the settings store as a plain no-argument callback.
 */
package de.pridavio

import de.pridavio.settings.AppSettingsStore

private class ReopenOnboardingAction(
    private val receiver: AppSettingsStore,
) : () -> Unit {
    override fun invoke() = receiver.reopenOnboarding()
}
