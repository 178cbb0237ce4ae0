package de.pridavio.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.pridavio.data.local.entity.ResearchUploadEntity
import de.pridavio.export.RideExporter
import de.pridavio.history.RideHistorySource
import de.pridavio.history.RideSummary
import de.pridavio.overlay.ResearchOverlayStore
import de.pridavio.route.RideRoutePreviewSource
import de.pridavio.route.RideRouteSource
import de.pridavio.settings.AppExperienceMode
import de.pridavio.ui.theme.AppDimensions

// History area that switches between the ride list, the research map and the
// ride detail.
@Composable
private fun RideHistoryArea(
    historySource: RideHistorySource,
    rideExporter: RideExporter,
    routeSource: RideRouteSource,
    routePreviewSource: RideRoutePreviewSource,
    overlayStore: ResearchOverlayStore,
    experienceMode: AppExperienceMode,
    uploads: List<ResearchUploadEntity>,
    appVersion: String,
    requestedRideId: String?,
    onRequestedRideConsumed: () -> Unit,
    onStartFirstRide: () -> Unit,
) {
    // Starts as null rather than an empty list, so "still loading" stays distinct from "no rides".
    val rideSummaries by historySource.rideSummaries.collectAsState(initial = null)
    var selectedRideId by rememberSaveable { mutableStateOf<String?>(null) }
    var showResearchMap by rememberSaveable { mutableStateOf(false) }

    LaunchedEffect(requestedRideId) {
        val rideId = requestedRideId ?: return@LaunchedEffect
        selectedRideId = rideId
        // A requested ride always opens in its detail view, never the map.
        showResearchMap = false
        // Reported only after the selection is applied. The effect reruns only when the id
        // changes, so the same id could not reopen a ride until the request is cleared.
        onRequestedRideConsumed()
    }

    // Local copy so the delegated state can be smart-cast to non-null below.
    val rideId = selectedRideId
    if (rideId == null) {
        RideHistoryList(
            rides = rideSummaries,
            routePreviewSource = routePreviewSource,
            experienceMode = experienceMode,
            uploads = uploads,
            onRideSelected = { selected ->
                selectedRideId = selected
            },
            onStartFirstRide = onStartFirstRide,
        )
    } else {
        val rideSummary = rideSummaries?.firstOrNull { it.rideId == rideId }
        // Falls back to detail while summaries are loading or the ride is missing, even if the map
        // was requested.
        if (showResearchMap && rideSummary != null) {
            ResearchMapScreen(
                rideSummary,
                routeSource,
                overlayStore,
                experienceMode,
                { showResearchMap = false },
            )
        } else {
            // Keyed on the ride id so recomposition keeps the same flow. A new flow would restart
            // collection and drop back to null.
            val detailFlow = remember(rideId) {
                historySource.observeRideDetails(rideId)
            }
            val ride by detailFlow.collectAsState(initial = null)
            RideDetailScreen(
                ride,
                rideExporter,
                routePreviewSource,
                overlayStore,
                uploads,
                appVersion,
                { showResearchMap = true },
                experienceMode,
                {
                    // Cleared too, so the next selected ride opens in detail instead of the map.
                    showResearchMap = false
                    selectedRideId = null
                },
            )
        }
    }
}

@Composable
private fun RideHistoryList(
    rides: List<RideSummary>?,
    routePreviewSource: RideRoutePreviewSource,
    experienceMode: AppExperienceMode,
    uploads: List<ResearchUploadEntity>,
    onRideSelected: (String) -> Unit,
    onStartFirstRide: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = AppDimensions.screenHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        rideListContent(rides, experienceMode, onStartFirstRide, routePreviewSource, onRideSelected, this)
    }
}
