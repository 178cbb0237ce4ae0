/*
 * Keeps the enrollment identity in preferences and mirrors it as a state flow of EnrollmentState.
 * The initial value and each preference change rebuild the state from stored values. save and
 * clear write to preferences first and then set the state directly.
 */
package de.pridavio.upload

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class ResearchEnrollmentStore(private val preferences: EnrollmentPreferences) {
    constructor(context: Context) : this(
        SharedEnrollmentPreferences(context.applicationContext)
    )

    /**
     * The installation id is exposed only while a token is also stored, so an id saved without a
     * token yields a state with a null id.
     */
    private val mutableState = MutableStateFlow(
        EnrollmentState(
            installationId = preferences.installationId()
                .takeIf { preferences.installationToken() != null }
        )
    )
    val state: StateFlow<EnrollmentState> = mutableState.asStateFlow()

    init {
        preferences.onChange {
            mutableState.value = EnrollmentState(
                installationId = preferences.installationId()
                    .takeIf { preferences.installationToken() != null }
            )
        }
    }

    internal fun installationToken(): String? = preferences.installationToken()

    fun save(result: EnrollmentResult) {
        preferences.save(result.installationId, result.installationToken)
        mutableState.value = EnrollmentState(result.installationId)
    }

    fun clear() {
        preferences.clear()
        mutableState.value = EnrollmentState()
    }
}
