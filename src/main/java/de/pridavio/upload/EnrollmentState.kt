/*
 * Holds an optional installation id; enrolled is true whenever one is present.
 */
package de.pridavio.upload

data class EnrollmentState(val installationId: String? = null) {
    val enrolled: Boolean
        get() = installationId != null
}
