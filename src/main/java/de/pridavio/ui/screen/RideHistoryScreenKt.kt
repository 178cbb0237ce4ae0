package de.pridavio.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.pridavio.R
import de.pridavio.history.RideSummary
import de.pridavio.route.RideRoutePreview
import de.pridavio.route.RideRoutePreviewSource
import de.pridavio.settings.AppExperienceMode
import de.pridavio.ui.components.EmptyState
import de.pridavio.ui.components.SectionHeader

// Content of the ride history list: header, loading or empty state, one row per ride and a footer.
private fun LazyListScope.rideHistoryListItems(rides: List<RideSummary>?, mode: AppExperienceMode, onOpenCockpit: () -> Unit, rideRoutePreviewSource: RideRoutePreviewSource, onSelectRide: (RideSummary) -> Unit) {
    item {
        Column(
            modifier = Modifier.padding(top = 20.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            SectionHeader(
                stringResource(R.string.nav_rides),
                if (mode == AppExperienceMode.USER) stringResource(R.string.rides_title) else "Saved captures, newest first",
            )
            if (mode == AppExperienceMode.DEVELOPER) {
                Text("Only aggregate metadata is loaded in this list; raw samples remain local.")
            }
        }
    }
    // A null list means the rides are still being loaded.
    if (rides == null) {
        item { rideHistoryLoadingPlaceholder() }
    }
    // The empty state shows only once loading has finished with no rides. While the list is null,
    // the spinner shows instead.
    if (rides != null && rides.isEmpty()) {
        item {
            EmptyState(
                stringResource(R.string.rides_empty),
                stringResource(R.string.cockpit_empty_rides_hint),
                stringResource(R.string.rides_empty_action),
                onOpenCockpit,
            )
        }
    }
    // A null list yields no rows here. Keying rows by rideId keeps each row's state with its ride
    // when the list changes order, so two summaries with the same rideId would clash as duplicate
    // keys.
    items(rides ?: emptyList(), key = { it.rideId }) { ride ->
        RideHistoryItem(ride, rideRoutePreviewSource, onSelectRide, mode)
    }
    // The footer is added in every state, so loading and empty lists also end with the 24 dp gap.
    item { rideHistoryListFooter() }
}

@Composable
private fun rideHistoryLoadingPlaceholder() {
    CircularProgressIndicator()
}

@Composable
private fun rideHistoryListFooter() {
    Spacer(Modifier.height(24.dp))
}

@Composable
private fun RideHistoryItem(ride: RideSummary, rideRoutePreviewSource: RideRoutePreviewSource, onSelectRide: (RideSummary) -> Unit, mode: AppExperienceMode) {
    // A tap passes the whole summary, not just the rideId shown.
    Text(
        text = ride.rideId.toString(),
        modifier = Modifier.clickable { onSelectRide(ride) },
    )
}

private fun previewValue(state: MutableState<RideRoutePreview?>): RideRoutePreview? {
    return state.value
}

private fun flagValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlagValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
