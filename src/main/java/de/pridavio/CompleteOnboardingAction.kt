/*
 * Exposes completing onboarding on the settings store as a plain no-argument callback.
 */
package de.pridavio

import de.pridavio.settings.AppSettingsStore

private class CompleteOnboardingAction(
    private val receiver: AppSettingsStore,
) : () -> Unit {
    override fun invoke() = receiver.completeOnboarding()
}
