/*
 * Models the route map screen as loading, empty with a reason, ready with route data, or error.
 */
package de.pridavio.ui.screen

import de.pridavio.route.RideRouteData

sealed interface RouteMapUiState {
    data object Loading : RouteMapUiState
    data class Empty(val reason: String) : RouteMapUiState
    data class Ready(val data: RideRouteData) : RouteMapUiState
    data class Error(val message: String) : RouteMapUiState
}
