/*
 * Renders the research-coverage UI in Jetpack Compose: a card with the user's contribution totals,
 * and a full screen that draws each ride's recorded route on a MapLibre map and shows details for
 * one selected ride. The screen keeps the selected ride id and the explanation toggle as saveable
 * state. It passes the id down to the map and gets a new id back through a callback when a tap
 * lands near a route. The map builds one GeoJSON source and line layer per ride and frames its
 * camera on the bounding box of all route points. It switches to a local JSON style when the
 * network style fails to load.
 */
package de.pridavio.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.pridavio.R
import de.pridavio.coverage.CoverageDisplayPoint
import de.pridavio.coverage.CoverageRide
import de.pridavio.coverage.ResearchCoverageData
import de.pridavio.coverage.formatContributionDistance
import de.pridavio.history.formatRideStartTime
import de.pridavio.map.BasemapState
import de.pridavio.map.LOCAL_NEUTRAL_MAP_STYLE
import de.pridavio.map.RoadSurfaceBasemaps
import de.pridavio.ui.components.InfoSection
import de.pridavio.ui.components.LoadingState
import de.pridavio.ui.components.MetricRow
import de.pridavio.ui.components.MetricTile
import de.pridavio.ui.components.SecondaryAction
import de.pridavio.ui.components.SectionHeader
import de.pridavio.ui.components.StatusBadge
import de.pridavio.ui.components.SummaryCard
import de.pridavio.ui.components.WarningSection
import de.pridavio.ui.presentation.UserStatusMapper
import de.pridavio.ui.presentation.localizedLabel
import de.pridavio.ui.presentation.localizedContributionDuration
import de.pridavio.ui.presentation.localizedDurationDisplay
import org.maplibre.compose.camera.CameraPosition
import org.maplibre.compose.camera.rememberCameraState
import org.maplibre.compose.expressions.dsl.const
import org.maplibre.compose.layers.LineLayer
import org.maplibre.compose.map.MaplibreMap
import org.maplibre.compose.sources.GeoJsonData
import org.maplibre.compose.sources.rememberGeoJsonSource
import org.maplibre.compose.style.BaseStyle
import org.maplibre.compose.util.ClickResult
import org.maplibre.spatialk.geojson.Position
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max

// Neutral background style used when the network basemap cannot be loaded.
@Composable
fun ContributionSummaryCard(
    coverage: ResearchCoverageData?,
    loading: Boolean,
    error: String?,
    uploadsAllowed: Boolean = false,
    onOpenCoverage: () -> Unit,
) {
    SummaryCard(stringResource(R.string.contribution_title)) {
        // Branch order matters: loading wins even when data is present, and with no data and a
        // null error the generic unavailable text is shown.
        when {
            loading -> LoadingState(stringResource(R.string.coverage_loading))
            coverage == null -> Text(error ?: stringResource(R.string.coverage_unavailable))
            else -> {
                val contribution = coverage.contribution
                // IntrinsicSize.Min on the row, together with fillMaxHeight on each tile, gives
                // all three tiles the height of the tallest one, while weight(1f) splits the width
                // equally.
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    MetricTile(
                        stringResource(R.string.cockpit_rides),
                        contribution.activeRideCount.toString(),
                        Modifier.weight(1f).fillMaxHeight(),
                    )
                    MetricTile(
                        stringResource(R.string.cockpit_distance),
                        formatContributionDistance(contribution.totalDistanceMeters),
                        Modifier.weight(1f).fillMaxHeight(),
                    )
                    MetricTile(
                        stringResource(R.string.cockpit_measurement_time),
                        localizedContributionDuration(contribution.totalDurationNanos),
                        Modifier.weight(1f).fillMaxHeight(),
                    )
                }
                // Upload counts appear only when the caller passes uploadsAllowed, which defaults
                // to false.
                if (uploadsAllowed) {
                    MetricRow(stringResource(R.string.rides_processed), contribution.contributionsUploaded.toString())
                    MetricRow(stringResource(R.string.currently_waiting), contribution.contributionsProcessing.toString())
                }
                Text(stringResource(R.string.distance_not_unique_roads), style = MaterialTheme.typography.bodySmall)
                SecondaryAction(stringResource(R.string.open_coverage), icon = Icons.Default.Place, onClick = onOpenCoverage)
            }
        }
    }
}

@Composable
fun ResearchCoverageScreen(
    coverage: ResearchCoverageData,
    onBack: () -> Unit,
    onOpenRide: (String) -> Unit,
) {
    // The initial selection is the first ride with a route, or null when there is none. The
    // initializer runs only once, so a changed coverage list keeps the saved id.
    var selectedRideId by rememberSaveable { mutableStateOf(coverage.mapRides.firstOrNull()?.summary?.rideId) }
    var explanationOpen by rememberSaveable { mutableStateOf(false) }
    // The lookup is repeated on every recomposition. A saved id that matches no ride in the
    // current list yields null, and the selected-ride card is then hidden.
    val selected = coverage.mapRides.firstOrNull { it.summary.rideId == selectedRideId }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Button(onClick = onBack) { Text(stringResource(R.string.back)) }
        SectionHeader(stringResource(R.string.coverage_title), stringResource(R.string.coverage_subtitle))
        InfoSection(stringResource(R.string.coverage_disclaimer), stringResource(R.string.coverage_map_title), true)
        SecondaryAction(
            stringResource(if (explanationOpen) R.string.coverage_why_close else R.string.coverage_why_action),
        ) { explanationOpen = !explanationOpen }
        if (explanationOpen) Text(stringResource(R.string.coverage_why_text))
        // CoverageMap is reached only with a non-empty ride list. Its camera framing takes minOf
        // and maxOf over all points, so it needs at least one point.
        if (coverage.mapRides.isEmpty()) {
            InfoSection(stringResource(R.string.coverage_no_route))
        } else {
            CoverageMap(coverage.mapRides, selectedRideId) { selectedRideId = it }
            SummaryCard(stringResource(R.string.coverage_map_details)) {
                MetricRow(stringResource(R.string.coverage_rides_with_route), coverage.mapRides.size.toString())
                MetricRow(stringResource(R.string.coverage_raw_points), coverage.rawLocationPointCount.toString())
                MetricRow(stringResource(R.string.coverage_display_points), coverage.displayPointCount.toString())
                MetricRow(stringResource(R.string.coverage_load_time), "${coverage.loadDurationMillis} ms")
                // The count is passed twice: once to choose the plural form and once as the format
                // argument.
                if (coverage.ridesWithoutMapData > 0) Text(pluralStringResource(R.plurals.coverage_rides_without_route, coverage.ridesWithoutMapData, coverage.ridesWithoutMapData))
            }
        }
        // The details card appears only while the selected id matches a ride, and its button hands
        // that ride id to onOpenRide.
        selected?.let { ride ->
            val ridePresentation = UserStatusMapper.rideStatus(ride.summary.status)
            val qualityPresentation = UserStatusMapper.measurementQuality(ride.summary.measurementQuality)
            SummaryCard(stringResource(R.string.coverage_selected_ride)) {
                Text(formatRideStartTime(ride.summary.startedAtEpochMillis), style = MaterialTheme.typography.titleMedium)
                MetricRow(stringResource(R.string.duration), ride.summary.localizedDurationDisplay())
                MetricRow(stringResource(R.string.recorded_route_distance), formatContributionDistance(ride.geometry.recordedDistanceMeters))
                StatusBadge(stringResource(R.string.coverage_measurement, qualityPresentation.localizedLabel()), qualityPresentation.tone)
                StatusBadge(stringResource(R.string.coverage_processing, stringResource(ride.processingStatus.labelRes)))
                Text(stringResource(ride.processingStatus.explanationRes), style = MaterialTheme.typography.bodySmall)
                StatusBadge(stringResource(R.string.coverage_ride_status, ridePresentation.localizedLabel()), ridePresentation.tone)
                SecondaryAction(stringResource(R.string.coverage_open_details)) { onOpenRide(ride.summary.rideId) }
            }
        }
        Text(stringResource(R.string.coverage_safety_note), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun CoverageMap(
    rides: List<CoverageRide>,
    selectedId: String?,
    onSelect: (String) -> Unit,
) {
    // Starts on the network style. Plain remember means a fallback is lost when this composable
    // leaves composition, and the network style is then tried again.
    val baseMapState = remember { mutableStateOf(BasemapState.NETWORK) }
    val baseMap = RoadSurfaceBasemaps.openFreeMap
    // Keyed on the list of ride ids, so the framing is recomputed only when rides are added,
    // removed or reordered, not when the selection changes.
    val camera = remember(rides.map { it.summary.rideId }) { coverageCamera(rides) }
    val cameraState = rememberCameraState(CameraPosition(target = camera.first, zoom = camera.second))
    // Resets the camera to the computed framing after the user has panned or zoomed.
    SecondaryAction(stringResource(R.string.coverage_fit_all), icon = Icons.Default.Place) {
        cameraState.position = CameraPosition(target = camera.first, zoom = camera.second)
    }
    Box(Modifier.fillMaxWidth().height(380.dp), contentAlignment = Alignment.Center) {
        // A tap selects the ride whose nearest point lies within the distance threshold. The click
        // is consumed even when no ride is close enough.
        MaplibreMap(
            Modifier.fillMaxSize(),
            baseStyle = if (baseMapState.value == BasemapState.NETWORK) BaseStyle.Uri(baseMap.styleUri) else BaseStyle.Json(LOCAL_NEUTRAL_MAP_STYLE),
            cameraState = cameraState,
            onMapClick = { position, _ ->
                nearestCoverageRide(rides, position)?.let { ride -> onSelect(ride.summary.rideId) }
                ClickResult.Consume
            },
            onMapLoadFailed = { baseMapState.value = BasemapState.LOCAL_FALLBACK },
        ) {
            // Each ride gets its own source and layer. The list index keeps the layer ids unique,
            // and the selected ride is drawn wider and in the highlight color.
            rides.forEachIndexed { index, ride ->
                val source = rememberGeoJsonSource(GeoJsonData.JsonString(ride.coverageGeoJson()))
                val selected = ride.summary.rideId == selectedId
                LineLayer(
                    id = "coverage-route-$index",
                    source = source,
                    color = const(if (selected) Color(0xFFFFA000) else Color(0xFF355F73)),
                    width = const(if (selected) 7.dp else 4.dp),
                )
            }
        }
    }
    // This appears after onMapLoadFailed flips the state. The same recomposition also swaps the
    // base style to the local JSON.
    if (baseMapState.value == BasemapState.LOCAL_FALLBACK) WarningSection(stringResource(R.string.coverage_offline_basemap))
    Text(stringResource(R.string.map_data_attribution, baseMap.attribution), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * Builds a FeatureCollection with one LineString feature per path, writing coordinates in
 * GeoJSON's longitude-then-latitude order. For example, one path with points at latitude 52.0,
 * longitude 13.0 and latitude 52.1, longitude 13.1 yields coordinates [[13.0,52.0], [13.1,52.1]].
 * A ride without paths yields an empty features array.
 */
private fun CoverageRide.coverageGeoJson(): String = buildString {
    append("""{"type":"FeatureCollection","features":[""")
    geometry.paths.forEachIndexed { index, path ->
        if (index > 0) append(", ")
        append("""{"type":"Feature","properties":{},"geometry":{"type":"LineString","coordinates":[""")
        append(path.joinToString { "[${it.longitude},${it.latitude}]" })
        append("]}}")
    }
    append("]}")
}

private fun coverageCamera(rides: List<CoverageRide>): Pair<Position, Double> {
    // All paths of all rides are pooled, so the frame covers every route at once.
    val points = rides.flatMap { ride -> ride.geometry.paths.flatten() }
    val minLat = points.minOf { it.latitude }
    val maxLat = points.maxOf { it.latitude }
    val minLon = points.minOf { it.longitude }
    val maxLon = points.maxOf { it.longitude }
    val latSpan = maxLat - minLat
    val lonSpan = maxLon - minLon
    val centerLat = (minLat + maxLat) / 2.0
    val centerLon = (minLon + maxLon) / 2.0

    // Zoom so the larger of the latitude span and the latitude-corrected longitude span fits.
    val span = max(latSpan, max(lonSpan * cos(Math.toRadians(centerLat)), 0.000_01))
    // Each zoom level halves the visible degrees, so log2 of 360 over the span is the level at
    // which the span fills the view. Example: a latitude span of 0.1 and a longitude span of 0.2
    // at latitude 60 both come to 0.1, and log2(3600) is about 11.81.
    val zoom = ln(360.0 / span) / ln(2.0)
    return Position(longitude = centerLon, latitude = centerLat) to
        (zoom - 1.8).coerceIn(2.0, 16.5)
}

/**
 * Each ride is scored by the smallest squared distance from the tap to any point in any of its
 * paths. The lowest score wins only if it is at most 0.0004, which is 0.02 degrees. Each ride
 * needs at least one non-empty path, because minOf requires elements. An empty ride list returns
 * null.
 */
private fun nearestCoverageRide(
    rides: List<CoverageRide>,
    position: Position,
): CoverageRide? =
    rides.asSequence()
        .map { ride -> ride to ride.geometry.paths.minOf { path -> path.minOf { point -> point.pointDistanceSquared(position) } } }
        .minByOrNull { it.second }
        ?.takeIf { it.second <= 0.000_4 }
        ?.first

/**
 * A flat distance in raw degrees, with no latitude correction. The square root is skipped because
 * the result is only compared and tested against a squared threshold.
 */
private fun CoverageDisplayPoint.pointDistanceSquared(position: Position): Double {
    val dx = longitude - position.longitude
    val dy = latitude - position.latitude
    return dx * dx + dy * dy
}
