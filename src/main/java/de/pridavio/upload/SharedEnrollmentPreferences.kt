/*
 * Stores the installation id and token in a private SharedPreferences file and reports changes to
 * a registered listener.
 */
package de.pridavio.upload

import android.content.Context
import android.content.SharedPreferences

internal class SharedEnrollmentPreferences(context: Context) : EnrollmentPreferences {
    // Held in a field because SharedPreferences keeps its listeners only weakly.
    private var changeListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    private val preferences =
        context.getSharedPreferences("research-enrollment-v1", Context.MODE_PRIVATE)

    override fun onChange(listener: () -> Unit) {
        // The changed key and the preferences object are dropped, so the listener only learns that
        // something changed.
        val callback = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> listener() }
        changeListener = callback
        preferences.registerOnSharedPreferenceChangeListener(callback)
    }

    override fun installationId(): String? = preferences.getString("installation_id", null)

    override fun installationToken(): String? = preferences.getString("installation_token", null)

    override fun save(installationId: String, installationToken: String) {
        // Both values go in one edit, so in-memory readers see the id and token together. apply
        // then writes them to disk asynchronously.
        preferences.edit()
            .putString("installation_id", installationId)
            .putString("installation_token", installationToken)
            .apply()
    }

    override fun clear() {
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(preferences.edit().clear().commit()) { "Enrollment preferences could not be cleared." }
    }
}
