/*
 * Builds the Compose content for the ride history list and for the summary, research and export
 * cards of a ride's detail view. The list function adds lazy items to the caller's LazyListScope:
 * a header, then a spinner while rides is null or an empty state when it is empty, then one keyed
 * row per ride and a spacer. The card functions extend ColumnScope, so they emit into a Column the
 * caller lays out. Each card branches on AppExperienceMode, showing localized, mapped labels in
 * USER mode and raw status strings with fixed English text otherwise. The export card shares an
 * in-progress flag and a message with its caller through MutableState, and a coroutine in the
 * caller's scope updates both.
 */
package de.pridavio.ui.screen

import android.content.Context
import android.content.res.Resources
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.pridavio.R
import de.pridavio.coverage.ResearchProcessingStatus
import de.pridavio.export.RideExporter
import de.pridavio.history.RideDetails
import de.pridavio.history.RideSummary
import de.pridavio.history.formatRideStartTime
import de.pridavio.route.RideRoutePreview
import de.pridavio.route.RideRoutePreviewSource
import de.pridavio.settings.AppExperienceMode
import de.pridavio.ui.components.EmptyState
import de.pridavio.ui.components.ErrorState
import de.pridavio.ui.components.MetricRow
import de.pridavio.ui.components.MetricTile
import de.pridavio.ui.components.PrimaryAction
import de.pridavio.ui.components.RoutePreview
import de.pridavio.ui.components.SectionHeader
import de.pridavio.ui.components.StatusBadge
import de.pridavio.ui.presentation.RideHeadline
import de.pridavio.ui.presentation.UserStatusMapper
import de.pridavio.ui.presentation.localizedDurationDisplay
import de.pridavio.ui.presentation.localizedLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the ride history list: header, loading or empty state, one row per ride and a footer.
internal fun LazyListScope.rideHistoryListItems(rides: List<RideSummary>?, mode: AppExperienceMode, onOpenCockpit: () -> Unit, rideRoutePreviewSource: RideRoutePreviewSource, onSelectRide: (RideSummary) -> Unit) {
    item {
        Column(
            modifier = Modifier.padding(top = 20.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The subtitle is a string resource only in USER mode; any other mode gets fixed
            // English text, and only DEVELOPER adds the privacy note below.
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
    // Null and empty lists both give zero rows here. Each rideId must be unique, because Compose
    // rejects duplicate keys in a lazy list; the key keeps a row's state tied to its ride when the
    // list changes.
    items(rides ?: emptyList(), key = { it.rideId }) { ride ->
        RideHistoryItem(ride, rideRoutePreviewSource, onSelectRide, mode)
    }
    // The footer spacer is emitted in every state, including loading and empty.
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
    RideHistoryItemContent(ride, rideRoutePreviewSource, onSelectRide, mode)
}

/**
 * Headline choices in USER mode: DURATION gives a duration label with the ride duration and a
 * no-GPS-route hint, while LOADING and DISTANCE share the GPS path label. For example, LOADING
 * shows that label with the loading text as its value.
 */
@Composable
internal fun ColumnScope.rideDetailSummaryCard(
    mode: AppExperienceMode,
    summary: RideSummary,
    headline: RideHeadline,
    details: RideDetails,
    status: ResearchProcessingStatus,
    routePreview: RideRoutePreview?,
) {
    // Only the text depends on mode; the colour is always derived from the raw status string.
    StatusBadge(
        text = if (mode == AppExperienceMode.USER) {
            UserStatusMapper.rideStatus(summary.status).localizedLabel()
        } else {
            summary.status
        },
        color = statusColor(summary.status),
    )
    if (mode == AppExperienceMode.USER) {
        MetricTile(
            label = stringResource(
                if (headline == RideHeadline.DURATION) {
                    R.string.duration
                } else {
                    R.string.recorded_gps_path
                },
            ),
            value = when (headline) {
                RideHeadline.LOADING -> stringResource(R.string.loading_distance)
                // routePreview may be null here, and the nullable distance is passed to
                // formatDistance unchanged.
                RideHeadline.DISTANCE -> formatDistance(
                    routePreview?.recordedGpsPathDistanceMeters
                )
                RideHeadline.DURATION -> summary.localizedDurationDisplay()
            },
            modifier = Modifier.fillMaxWidth(),
        )
        if (headline == RideHeadline.DURATION) {
            Text(
                text = stringResource(R.string.no_gps_route),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    MetricRow(
        label = stringResource(R.string.date),
        value = formatRideStartTime(summary.startedAtEpochMillis),
    )
    // Users with a duration headline already see the duration in the tile above.
    if (mode != AppExperienceMode.USER || headline != RideHeadline.DURATION) {
        MetricRow(
            label = stringResource(R.string.duration),
            value = summary.localizedDurationDisplay(),
        )
    }
    // Manufacturer and model are each passed through localizedContextDisplay and then joined with
    // a single space.
    MetricRow(
        label = stringResource(R.string.vehicle),
        value = "${localizedContextDisplay(summary.vehicleManufacturer)} " +
            localizedContextDisplay(summary.vehicleModel),
    )
    if (mode == AppExperienceMode.DEVELOPER) {
        MetricRow(
            label = "Mounting",
            value = "${contextDisplay(summary.mountingType)} / ${contextDisplay(summary.mountPosition)}",
        )
    }
    // diagnostics may be null, so a null quality reaches both the USER mapper and the developer
    // display function.
    MetricRow(
        label = if (mode == AppExperienceMode.USER) {
            stringResource(R.string.recording_quality)
        } else {
            "Measurement quality"
        },
        value = if (mode == AppExperienceMode.USER) {
            UserStatusMapper.measurementQuality(
                details.diagnostics?.measurementQuality,
            ).localizedLabel()
        } else {
            measurementQualityDisplay(details.diagnostics?.measurementQuality)
        },
    )
    if (mode == AppExperienceMode.DEVELOPER) {
        // This row is added only in DEVELOPER mode and only when stopReason is non-null.
        summary.stopReason?.let { MetricRow("Completion reason", it) }
    }
    MetricRow(
        label = stringResource(R.string.processing_label),
        value = stringResource(status.labelRes),
    )
}
/**
 * Only USER mode shows the route preview; until routePreviewReady is true, it shows a loading line
 * in the preview's place.
 */
@Composable
internal fun ColumnScope.rideDetailResearchCard(
    mode: AppExperienceMode,
    summary: RideSummary,
    routePreviewReady: Boolean,
    routePreview: RideRoutePreview?,
    onOpenResearchMap: () -> Unit,
) {
    Text(
        if (mode == AppExperienceMode.USER) {
            stringResource(R.string.recorded_route_research_description)
        } else {
            "Inspect the recorded GPS path, mapped and unmapped one-second windows, " +
            "location age, and GPS accuracy."
        },
    )
    if (mode == AppExperienceMode.USER) {
        if (!routePreviewReady) {
            Text(
                text = stringResource(R.string.loading_route_preview),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            RoutePreview(routePreview = routePreview)
        }
    }
    if (mode == AppExperienceMode.DEVELOPER) {
        Text(
            "No interpolation, map matching, or snapping is used.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Whether the map button is enabled is decided entirely by researchMapEnabled on the raw
    // status.
    PrimaryAction(
        text = stringResource(R.string.view_research_map),
        enabled = researchMapEnabled(summary.status),
        icon = Icons.Filled.Place,
        onClick = { onOpenResearchMap() },
    )
    // This is an exact match on the raw status string, so the hint appears only for the literal
    // value RECORDING.
    if (summary.status == "RECORDING") {
        Text(stringResource(R.string.finish_before_map))
    }
}
/**
 * The export flag and message live in state owned by the caller, so they are not reset when this
 * card leaves and re-enters composition.
 */
@Composable
internal fun ColumnScope.rideDetailExportCard(
    summary: RideSummary,
    exportingState: MutableState<Boolean>,
    scope: CoroutineScope,
    exporter: RideExporter,
    exportMessageState: MutableState<String?>,
    resources: Resources,
    context: Context,
) {
    // These delegates read and write the caller's state objects directly, so every assignment
    // below triggers recomposition of whatever reads them.
    var exporting by exportingState
    var exportError by exportMessageState
    Text(stringResource(R.string.export_contains_sensitive))
    // The button is disabled while an export is running, which stops a second export from being
    // started with this button. It is also disabled while the ride is still recording.
    PrimaryAction(
        text = stringResource(
            if (exporting) R.string.exporting else R.string.export_ride,
        ),
        enabled = !exporting && summary.status != "RECORDING",
        onClick = {
            exporting = true
            scope.launch {
                // Any Exception from export or from shareZip ends in the same localized failure
                // message, and finally clears the flag on success or failure alike.
                try {
                    val result = exporter.export(summary.rideId)
                    // The old message is cleared only after export returns, so a failure inside
                    // shareZip sets it again through the catch block.
                    exportError = null
                    shareZip(context, result.file)
                } catch (exception: Exception) {
                    // This is a coroutine and not a composable, so the text comes from Resources
                    // instead of stringResource.
                    exportError = resources.getString(R.string.export_failed_message)
                } finally {
                    exporting = false
                }
            }
        },
    )
    // A message equal to the localized failure text is shown as an ErrorState; any other text
    // stored in the shared state is shown as plain text.
    exportError?.let { error ->
        if (error == stringResource(R.string.export_failed_message)) {
            ErrorState(
                title = stringResource(R.string.export_failed_title),
                message = error,
            )
        } else {
            Text(error)
        }
    }
}

