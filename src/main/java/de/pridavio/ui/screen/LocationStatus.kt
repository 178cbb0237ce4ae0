/*
 * Enumerates six location states, from stopped through waiting to receiving or error, each holding
 * a readable displayName.
 */
package de.pridavio.ui.screen

enum class LocationStatus(val displayName: String) {
    STOPPED("Stopped"),
    PERMISSION_REQUIRED("Permission required"),
    PERMISSION_DENIED("Permission denied"),
    WAITING_FOR_FIX("Waiting for location"),
    RECEIVING("Receiving location updates"),
    ERROR("Location error")
}
