/*
 * Lists the phases of location updates during a ride.
 */
package de.pridavio.ride

enum class RideLocationStatus {
    STOPPED,
    WAITING_FOR_FIX,
    RECEIVING,
    ERROR
}
