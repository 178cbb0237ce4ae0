/*
 * Raw string storage for the mode name, which AppExperienceModeStore.parse interprets.
 */
package de.pridavio.settings

interface ExperienceModePreferences {
    fun read(): String?
    fun write(value: String)
}
