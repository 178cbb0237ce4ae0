/*
 * Chooses between the user and developer presentation of the app.
 */
package de.pridavio.settings

enum class AppExperienceMode { USER, DEVELOPER }
