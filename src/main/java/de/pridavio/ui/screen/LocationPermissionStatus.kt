/*
 * Names three levels of location permission, each with a readable displayName.
 */
package de.pridavio.ui.screen

enum class LocationPermissionStatus(val displayName: String) {
    NOT_GRANTED("Not granted"),
    APPROXIMATE("Approximate location"),
    PRECISE("Precise location")
}
