/*
 * Adapts AppExperienceModeStore.set into a one-argument callback that stores whichever experience
 * mode it is given.
 */
package de.pridavio

import de.pridavio.settings.AppExperienceMode
import de.pridavio.settings.AppExperienceModeStore

private class SetExperienceModeAction(
    private val receiver: AppExperienceModeStore,
) : (AppExperienceMode) -> Unit {
    override fun invoke(mode: AppExperienceMode) {
        receiver.set(mode)
    }
}
