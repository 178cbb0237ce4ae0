/*
 * Keeps the chosen experience mode in a StateFlow backed by string preference storage. set writes
 * the enum name to storage before publishing the new value.
 */
package de.pridavio.settings

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppExperienceModeStore(
    private val preferences: ExperienceModePreferences,
) {
    constructor(context: Context) : this(
        SharedExperienceModePreferences(context.applicationContext),
    )

    /**
     * Storage is read synchronously at construction, so the flow already holds a mode before
     * anyone collects it.
     */
    private val mutableMode = MutableStateFlow(parse(preferences.read()))
    val mode: StateFlow<AppExperienceMode> = mutableMode.asStateFlow()

    fun set(mode: AppExperienceMode) {
        preferences.write(mode.name)
        mutableMode.value = mode
    }

    companion object {
        /**
         * Matches enum names exactly and case-sensitively, so null or "developer" falls back to
         * USER.
         */
        fun parse(value: String?): AppExperienceMode =
            AppExperienceMode.entries.firstOrNull { it.name == value }
                ?: AppExperienceMode.USER
    }
}
