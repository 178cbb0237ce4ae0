/*
 * Adapts RecordingProfileStore.save into a one-argument callback; its body matches
 * SaveRecordingProfileAction and passes the profile through unchanged.
 */
package de.pridavio

import de.pridavio.profile.RecordingProfile
import de.pridavio.profile.RecordingProfileStore

private class SaveRecordingProfileCopyAction(
    private val receiver: RecordingProfileStore,
) : (RecordingProfile) -> Unit {
    override fun invoke(profile: RecordingProfile) {
        receiver.save(profile)
    }
}
