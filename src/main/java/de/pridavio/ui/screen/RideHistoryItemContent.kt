/*
 * Draws one tappable ride history row: a quality-colored dot, the start time, a line with
 * duration, route distance and quality label, extra sample counts and a shortened ride id in
 * developer mode, a trailing arrow, and a divider below. The route preview is loaded in a
 * coroutine tied to the ride id and written into two remembered states. The distance label reads
 * both states, so it shows loading text first and then either the distance or the no-GPS text. A
 * tap passes the whole summary to the caller.
 */
package de.pridavio.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.pridavio.R
import de.pridavio.history.RideSummary
import de.pridavio.history.formatRideStartTime
import de.pridavio.route.RideRoutePreview
import de.pridavio.route.RideRoutePreviewSource
import de.pridavio.settings.AppExperienceMode
import de.pridavio.ui.components.MetricRow
import de.pridavio.ui.components.toneColor
import de.pridavio.ui.presentation.UserStatusMapper
import de.pridavio.ui.presentation.localizedDurationDisplay
import de.pridavio.ui.presentation.localizedLabel

/**
 * One row of the ride history list.
 */
@Composable
internal fun RideHistoryItemContent(
    ride: RideSummary,
    routePreviewSource: RideRoutePreviewSource,
    onRideSelected: (RideSummary) -> Unit,
    experienceMode: AppExperienceMode,
) {
    // Keyed on rideId so that when this row is given a different ride, the preview and loaded
    // flag reset instead of showing the previous ride's route.
    val routePreview = remember(ride.rideId) { mutableStateOf<RideRoutePreview?>(null) }
    val routePreviewLoaded = remember(ride.rideId) { mutableStateOf(false) }
    // Uses the same key as the remembered states, so a new ride id resets the states and starts a
    // fresh load together. A change to routePreviewSource alone does not start a new load.
    LaunchedEffect(ride.rideId) {
        loadRideSummaryPreview(
            routePreviewSource = routePreviewSource,
            summary = ride,
            routePreview = routePreview,
            loaded = routePreviewLoaded,
        )
    }
    // The dot color and the label in the metadata line both come from this one mapped value, so
    // they always agree.
    val quality = UserStatusMapper.measurementQuality(ride.measurementQuality)
    // mergeDescendants lets accessibility services read the row's texts as one clickable element.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onRideSelected(ride) }
            .semantics(mergeDescendants = true) {}
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(color = quality.tone.toneColor(), shape = CircleShape),
        )
        // weight(1f) gives this column all the width left after the dot, the arrow and the 12dp
        // gaps.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = formatRideStartTime(ride.startedAtEpochMillis),
                style = MaterialTheme.typography.titleMedium,
            )
            // The loaded flag is checked first because the preview is null both while loading and
            // after a failed or path-less load. Without the flag, the no-GPS text would show until
            // the load finished.
            val routeDistanceLabel =
                if (!routePreviewLoaded.value) {
                    stringResource(R.string.loading)
                } else if (routePreview.value?.recordedGpsPathDistanceMeters != null) {
                    // The value is read a second time here. It was already checked for null on the
                    // line above.
                    formatDistance(routePreview.value?.recordedGpsPathDistanceMeters)
                } else {
                    stringResource(R.string.no_gps_route)
                }
            Text(
                text =
                    stringResource(
                        R.string.cockpit_ride_metadata,
                        ride.localizedDurationDisplay(),
                        routeDistanceLabel,
                        quality.localizedLabel(),
                    ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // These rows appear only in DEVELOPER mode. Their labels are fixed English strings,
            // not resources.
            if (experienceMode == AppExperienceMode.DEVELOPER) {
                MetricRow(
                    label = "Sensor samples",
                    value = formatCount(ride.sensorSampleCount),
                )
                MetricRow(
                    label = "Location samples",
                    value = formatCount(ride.locationSampleCount),
                )
                // take(8) keeps the first eight characters. A shorter id is shown whole but still
                // gets the ellipsis.
                Text(
                    text = "Ride ${ride.rideId.take(8)}…",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // No content description is set because the merged row already carries the readable text.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The divider sits outside the Row, so it is not part of the clickable area.
    HorizontalDivider(color = MaterialTheme.colorScheme.outline)
}


/**
 * Same steps as the ride detail: any failure becomes a null preview, and loaded is set either way.
 */
private suspend fun loadRideSummaryPreview(
    routePreviewSource: RideRoutePreviewSource,
    summary: RideSummary,
    routePreview: MutableState<RideRoutePreview?>,
    loaded: MutableState<Boolean>,
) {
    // Resetting to false first puts the label back to loading if this function runs again.
    loaded.value = false
    routePreview.value = runCatching { routePreviewSource.load(summary.rideId) }.getOrNull()
    // This is set only after the preview is assigned, so loaded never reads true alongside an old
    // preview.
    loaded.value = true
}

