/*
 * Mirrors the one deletion request between a private preferences file and a StateFlow. load()
 * rebuilds the state key by key. save() rewrites the whole file from a state and then publishes
 * it, and the listener calls load() again on any change to the file. The properties must keep
 * their order: preferences before the flow's first load, and the listener before the init block
 * registers it.
 */
package de.pridavio.upload

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps the deletion request in its own preferences file. commit() writes synchronously, so a
 * request survives the process ending before the worker runs. The state follows writes made
 * through other instances, such as the worker's.
 */
internal class ResearchDeletionStore(context: Context) : ResearchDeletionPersistence {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("research-deletion-v1", Context.MODE_PRIVATE)
    /**
     * Initialised after preferences because property initialisers run in declaration order, and
     * load() reads preferences.
     */
    private val mutableState = MutableStateFlow(load())
    val state: StateFlow<ResearchDeletionState> = mutableState.asStateFlow()

    // Held in a field because SharedPreferences keeps its listeners only weakly.
    private val changeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> mutableState.value = load() }

    init {
        preferences.registerOnSharedPreferenceChangeListener(changeListener)
    }

    override fun load(): ResearchDeletionState {
        // A missing or unknown status name gives the empty default state, whatever other keys are
        // stored.
        val status = preferences.getString("status", null)
            ?.let { value -> runCatching { ResearchDeletionStatus.valueOf(value) }.getOrNull() }
            ?: return ResearchDeletionState()
        // A timestamp key that is absent comes back null, not 0. open is taken as stored rather
        // than derived from status, and a missing key reads as false.
        return ResearchDeletionState(
            installationId = preferences.getString("installation_id", null),
            status = status,
            requestedAt = preferences.getLong("requested_at", 0L).takeIf { preferences.contains("requested_at") },
            updatedAt = preferences.getLong("updated_at", 0L).takeIf { preferences.contains("updated_at") },
            deletionRequestId = preferences.getString("deletion_request_id", null),
            deletedUploadCount = preferences.getInt("deleted_upload_count", 0),
            error = preferences.getString("error", null),
            open = preferences.getBoolean("open", false),
        )
    }

    override fun save(state: ResearchDeletionState) {
        // clear() first, so a field that is null in the new state is removed instead of keeping
        // its previous value.
        val editor = preferences.edit().clear()
        state.installationId?.let { editor.putString("installation_id", it) }
        state.status?.let { editor.putString("status", it.name) }
        state.requestedAt?.let { editor.putLong("requested_at", it) }
        state.updatedAt?.let { editor.putLong("updated_at", it) }
        state.deletionRequestId?.let { editor.putString("deletion_request_id", it) }
        state.error?.let { editor.putString("error", it) }
        editor.putInt("deleted_upload_count", state.deletedUploadCount).putBoolean("open", state.open)
        // commit() returns false when the write fails. check then throws IllegalStateException
        // before the flow is updated, so the flow keeps the last saved state.
        check(editor.commit()) { "Research deletion state could not be saved." }
        mutableState.value = state
    }
}
