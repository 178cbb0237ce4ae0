/*
 * Stores and clears an installation's id and token; onChange defaults to registering nothing.
 */
package de.pridavio.upload

interface EnrollmentPreferences {
    fun installationId(): String?
    fun installationToken(): String?
    fun save(installationId: String, installationToken: String)
    fun clear()
    fun onChange(listener: () -> Unit) {}
}
