/*
 * Selects what the ride screen headline shows, as chosen by rideHeadline.
 */
package de.pridavio.ui.presentation

internal enum class RideHeadline { LOADING, DISTANCE, DURATION }
