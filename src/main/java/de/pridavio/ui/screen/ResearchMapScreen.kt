/*
 * Shows one ride's recorded GPS route on a MapLibre map, with time-mapping diagnostics for each
 * route window and an optional imported sensor-activity overlay. ResearchMapScreen loads the route
 * into a RouteMapUiState and observes the ride's overlays from the store. Once both are available,
 * ResearchRouteContent holds the selected window and the active overlay, maps that overlay's
 * windows onto the route segments through OverlayRouteMapper, and passes the result to RouteMap.
 * RouteMap turns the locations and segments into GeoJSON strings for line layers, and resolves map
 * taps to the nearest segment, which feeds back into the selection. USER mode shows localized
 * resource text, while DEVELOPER mode adds raw diagnostic values and the import and delete
 * controls.
 */
package de.pridavio.ui.screen

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.pridavio.R
import de.pridavio.data.local.dao.RouteLocationRow
import de.pridavio.data.local.entity.RideResearchOverlayEntity
import de.pridavio.history.RideSummary
import de.pridavio.map.BasemapState
import de.pridavio.map.LOCAL_NEUTRAL_MAP_STYLE
import de.pridavio.map.RoadSurfaceBasemaps
import de.pridavio.overlay.OverlayImportPreview
import de.pridavio.overlay.OverlayMappedRouteSegment
import de.pridavio.overlay.OverlayMappingStatus
import de.pridavio.overlay.OverlayRouteMapper
import de.pridavio.overlay.ResearchOverlayStore
import de.pridavio.overlay.ResearchOverlayWindow
import de.pridavio.route.MappingQuality
import de.pridavio.route.RideRouteData
import de.pridavio.route.RideRouteSegment
import de.pridavio.route.RideRouteSource
import de.pridavio.settings.AppExperienceMode
import de.pridavio.ui.components.CockpitOutlinedButton
import de.pridavio.ui.components.ErrorState
import de.pridavio.ui.components.InfoSection
import de.pridavio.ui.components.LoadingState
import de.pridavio.ui.components.MetricRow
import de.pridavio.ui.components.SecondaryAction
import de.pridavio.ui.components.SectionHeader
import de.pridavio.ui.components.StatusBadge
import de.pridavio.ui.components.SummaryCard
import de.pridavio.ui.components.WarningSection
import de.pridavio.ui.presentation.UserStatusMapper
import de.pridavio.ui.presentation.localizedExplanation
import de.pridavio.ui.presentation.localizedLabel
import kotlinx.coroutines.launch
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
import java.util.Locale
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max

const val FIT_ROUTE_ACTION = "FIT ROUTE"
const val SHOW_ACTIVITY_LEGEND_ACTION = "SHOW ACTIVITY LEGEND"
const val HIDE_ACTIVITY_LEGEND_ACTION = "HIDE ACTIVITY LEGEND"

/**
 * A successful load with zero locations becomes Empty rather than Ready. This matters because the
 * Ready path reaches cameraFor, whose min() and max() calls throw on an empty list. A failure
 * shows the exception message, or a fixed sentence when that message is null.
 */
fun routeMapState(result: Result<RideRouteData>): RouteMapUiState =
    result.fold(
        onSuccess = { data ->
            if (data.locations.isEmpty()) RouteMapUiState.Empty("No GPS route is available for this ride.") else RouteMapUiState.Ready(data)
        },
        onFailure = { error -> RouteMapUiState.Error(error.message ?: "The route data could not be loaded.") },
    )

@Composable
fun ResearchMapScreen(
    ride: RideSummary,
    routeSource: RideRouteSource,
    overlayStore: ResearchOverlayStore,
    experienceMode: AppExperienceMode,
    onBack: () -> Unit,
) {
    // Keyed on rideId, so opening another ride resets the state to Loading instead of briefly
    // showing the previous route.
    val state = remember(ride.rideId) { mutableStateOf<RouteMapUiState>(RouteMapUiState.Loading) }
    // The flow is remembered per ride so recomposition does not subscribe again. The initial null
    // separates "nothing emitted yet" from an emitted empty list.
    val overlays = remember(ride.rideId) { overlayStore.observeForRide(ride.rideId) }.collectAsState(initial = null)
    LaunchedEffect(ride.rideId) {
        // runCatching turns an exception thrown by load into a failed Result, which routeMapState
        // then maps to the Error state.
        state.value = routeMapState(runCatching { routeSource.load(ride) })
    }
    Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Button(onClick = onBack) { Text("Back") }
            // USER mode uses localized resources, while the other modes use the fixed English
            // diagnostic wording.
            SectionHeader(
                stringResource(R.string.research_map),
                if (experienceMode == AppExperienceMode.USER) stringResource(R.string.research_map_subtitle) else "Recorded GPS path and deterministic time-mapping diagnostics",
            )
            InfoSection(if (experienceMode == AppExperienceMode.USER) stringResource(R.string.research_map_boundary) else "This map shows only recorded positions and the quality of the time mapping. It does not assess road condition, damage, or ride comfort.", stringResource(R.string.research_map), true)
            when (val current = state.value) {
                RouteMapUiState.Loading -> Box(Modifier.fillMaxWidth().height(240.dp), Alignment.Center) { LoadingState(stringResource(R.string.loading_recorded_route)) }
                is RouteMapUiState.Empty -> InfoSection(if (experienceMode == AppExperienceMode.USER) stringResource(R.string.route_preview_no_gps) else current.reason, stringResource(R.string.no_route))
                is RouteMapUiState.Error -> ErrorState(stringResource(R.string.route_unavailable), if (experienceMode == AppExperienceMode.USER) stringResource(R.string.route_display_failed) else "Route error: ${current.message}")
                is RouteMapUiState.Ready -> {
                    val rideOverlays = overlays.value
                    // A ready route still waits for the first overlay emission, so the content is
                    // never composed with a placeholder list in place of the stored overlays.
                    if (rideOverlays == null) {
                        LoadingState(stringResource(R.string.loading_activity_research))
                    } else {
                        ResearchRouteContent(current.data, ride, rideOverlays, overlayStore, experienceMode)
                    }
                }
            }
        }
    }
}

@Composable
private fun ResearchRouteContent(
    data: RideRouteData,
    ride: RideSummary,
    overlaysForRide: List<RideResearchOverlayEntity>,
    store: ResearchOverlayStore,
    mode: AppExperienceMode,
) {
    // Holds a route window index (segment.window.index), not a list position. It is saveable so a
    // tapped window survives configuration changes, and it resets when the ride changes.
    val selectedIndex = rememberSaveable(data.rideId) { mutableStateOf<Int?>(null) }
    val activeOverlayId = rememberSaveable(data.rideId) { mutableStateOf<String?>(null) }
    // Keyed on the active overlay id, so switching overlays starts from an empty list before the
    // effect below loads new windows. The previous overlay's windows are never mapped under the
    // new id.
    val activeOverlayWindows = remember(activeOverlayId.value) { mutableStateOf<List<ResearchOverlayWindow>>(emptyList()) }
    val statusMessage = rememberSaveable(data.rideId) { mutableStateOf<String?>(null) }
    // Plain remember, not saveable, so a pending import preview is lost on a configuration change
    // while the status message is kept.
    val preview = remember { mutableStateOf<OverlayImportPreview?>(null) }
    val legendVisible = rememberSaveable(data.rideId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // OpenDocument passes null when the picker is cancelled, and then nothing is launched.
    // Otherwise the uri is handed to prepareOverlayImport, which receives the preview and status
    // holders to fill.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { prepareOverlayImport(store, uri, data, preview, statusMessage) }
    }
    // Runs whenever the set of overlay ids changes. It first clears an active id that no longer
    // exists, for example after a delete, and then auto-selects when exactly one overlay remains.
    // With two or more overlays and none active, the id stays null and the warning below appears.
    LaunchedEffect(overlaysForRide.map { it.overlayId }) {
        if (activeOverlayId.value !in overlaysForRide.map { it.overlayId }) activeOverlayId.value = null
        if (overlaysForRide.size == 1) activeOverlayId.value = overlaysForRide.single().overlayId
    }
    LaunchedEffect(activeOverlayId.value) {
        // A null active id yields an empty list. Otherwise the windows come from the store's
        // suspend call.
        activeOverlayWindows.value = activeOverlayId.value?.let { store.windows(it) }.orEmpty()
    }
    val activeOverlay = overlaysForRide.firstOrNull { it.overlayId == activeOverlayId.value }
    // Recomputed only when segments, windows or the active id change. Without an active overlay
    // the mapping is empty, so RouteMap draws no activity layers.
    val activityMapping = remember(data.segments, activeOverlayWindows.value, activeOverlayId.value) {
        if (activeOverlayId.value == null) emptyList() else OverlayRouteMapper.map(data.segments, activeOverlayWindows.value)
    }
    // Both lookups match on window index. If no segment carries the saved index, nothing is
    // selected and the selection card shows its tap hint.
    val selected = selectedIndex.value?.let { index -> data.segments.firstOrNull { it.window.index == index } }
    val selectedActivity = selectedIndex.value?.let { index -> activityMapping.firstOrNull { it.routeSegment.window.index == index } }
    RouteMap(data, selected, activityMapping, { selectedIndex.value = selectedRouteWindow(selectedIndex.value, it.window.index) }, mode)
    SummaryCard(stringResource(R.string.route_summary)) {
        val recordedGpsPathDistanceMeters = data.summary.recordedGpsPathDistanceMeters
        // Metres become kilometres with two decimals in the device locale. For example, 12345 m
        // shows as "12.35 km", or "12,35 km" in a locale with a decimal comma.
        MetricRow(stringResource(R.string.recorded_gps_path), recordedGpsPathDistanceMeters?.let { String.format(Locale.getDefault(), "%.2f km", it / 1000.0) } ?: stringResource(R.string.unavailable))
        if (mode == AppExperienceMode.DEVELOPER) {
            MetricRow("Recorded GPS points", data.locations.size.toString())
            MetricRow("Location-derived windows", data.summary.windowCount.toString())
            MetricRow("Mapped / unmapped", "${data.summary.mappedWindowCount} / ${data.summary.unmappedWindowCount}")
            MetricRow("Start / end", "${seconds(data.summary.firstLocationSecondsFromRide)} / ${seconds(data.summary.lastLocationSecondsFromRide)}")
            MetricRow("Longest location gap", seconds(data.summary.longestLocationGapSeconds))
            MetricRow("GOOD / LIMITED / UNMAPPED", "${data.summary.qualityDistribution.good} / ${data.summary.qualityDistribution.limited} / ${data.summary.qualityDistribution.unmapped}")
        }
    }
    // Developer-only import card. The picker accepts zip or generic binary documents, and the
    // preview badge uses the error colour when the preview is not importable. Manifest fields
    // appear only when an artifact was parsed, and the import button is shown only for an
    // importable preview. commitOverlayImport receives activeOverlayId and preview so it can
    // update both.
    if (mode == AppExperienceMode.DEVELOPER) SummaryCard("Research overlay import") { Text("Import a local, versioned sensor-activity artifact for this exact ride."); Button(onClick = { picker.launch(arrayOf("application/zip", "application/octet-stream")) }) { Text("Choose artifact") }; preview.value?.let { pending -> StatusBadge(pending.status.name, if (pending.importable) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error); pending.artifact?.manifest?.let { manifest -> OverlayLabeledValue("Ride ID", manifest.rideId); OverlayLabeledValue("Analysis", ResearchOverlayContractDisplay.analysisMethod); OverlayLabeledValue("Created", manifest.createdAt); MetricRow("Windows", manifest.windowCount.toString()) }; Text(pending.message, style = MaterialTheme.typography.bodySmall); if (pending.importable) Button(onClick = { scope.launch { commitOverlayImport(store, pending, statusMessage, activeOverlayId, preview) } }) { Text("Import overlay") } }; statusMessage.value?.let { Text(it) } }
    SummaryCard(stringResource(R.string.activity_overlay)) {
        if (overlaysForRide.isEmpty()) { Text(stringResource(R.string.activity_overlay_missing)); Text(stringResource(R.string.route_without_overlay), style = MaterialTheme.typography.bodySmall) }
        else {
            // Auto-selection only covers the single-overlay case, so several overlays with none
            // chosen get an explicit warning.
            if (overlaysForRide.size > 1 && activeOverlay == null) WarningSection(stringResource(R.string.multiple_overlays))
            // Each overlay gets a button that makes it active. The label resource is formatted
            // with the overlay's analysis method.
            overlaysForRide.forEach { item -> CockpitOutlinedButton(onClick = { activeOverlayId.value = item.overlayId }, Modifier.fillMaxWidth()) { Text(stringResource(if (item.overlayId == activeOverlayId.value) R.string.overlay_active else R.string.overlay_select, item.analysisMethod)) }; if (mode == AppExperienceMode.DEVELOPER) Text("${item.createdAt} · contract ${item.analysisContractVersion}", style = MaterialTheme.typography.bodySmall) }
            // deleteOverlay receives activeOverlayId. The id-keyed effect above also clears the
            // active id once the deleted overlay leaves the list.
            if (mode == AppExperienceMode.DEVELOPER) activeOverlay?.let { item -> OverlayLabeledValue("Analysis method", item.analysisMethod); MetricRow("Contract version", item.analysisContractVersion.toString()); MetricRow("Windows", item.windowCount.toString()); CockpitOutlinedButton(onClick = { scope.launch { deleteOverlay(store, item, statusMessage, activeOverlayId) } }) { Text("Remove overlay") } }
        }
    }
    if (activeOverlay != null) {
        InfoSection(stringResource(R.string.activity_high_boundary), null, true)
        // Warns when either the mounting type equals "POCKET" or the mount position contains it,
        // both compared without regard to case.
        if (ride.mountingType.equals("POCKET", ignoreCase = true) || ride.mountPosition.contains("POCKET", ignoreCase = true)) WarningSection(stringResource(R.string.pocket_warning))
        // The legend toggle is saved per ride.
        SecondaryAction(stringResource(if (legendVisible.value) R.string.hide_activity_legend else R.string.show_activity_legend)) { legendVisible.value = !legendVisible.value }
        if (legendVisible.value) ActivityLegend(mode)
    }
    SummaryCard(stringResource(R.string.selected_mapping_window)) {
        if (selected == null) { Text(stringResource(R.string.tap_route_segment)) }
        else {
            // The window's start and end times are joined by an en dash, each formatted by
            // seconds().
            MetricRow(stringResource(R.string.time), "${seconds(selected.window.startSecondsFromRide)}–${seconds(selected.window.endSecondsFromRide)}")
            if (mode == AppExperienceMode.DEVELOPER) {
                StatusBadge(selected.quality.name, qualityColor(selected.quality))
                MetricRow("Window", selected.window.index.toString())
                // Location ages are stored in nanoseconds and shown in seconds by nanos().
                MetricRow("Start location age", nanos(selected.startLocationAgeNanos))
                MetricRow("End location age", nanos(selected.endLocationAgeNanos))
                // Shows the larger, that is the worse, of the two endpoint accuracies.
                MetricRow("Horizontal accuracy", accuracy(selected))
                Text("Reasons: ${selected.reasons.joinToString().ifBlank { "none" }}", style = MaterialTheme.typography.bodySmall)
            }
            activeOverlay?.let { item ->
                Text(stringResource(R.string.research_overlay), style = MaterialTheme.typography.titleSmall)
                // activityClass is null when no overlay window was mapped to this route window,
                // and UserStatusMapper receives that null as is.
                val presentation = UserStatusMapper.activity(selectedActivity?.activityClass)
                StatusBadge(if (mode == AppExperienceMode.USER) presentation.localizedLabel() else selectedActivity?.activityClass ?: "Unclassified")
                if (mode == AppExperienceMode.USER) Text(presentation.localizedExplanation())
                else {
                    // NO_OVERLAY_WINDOW is shown when the mapping has no entry for the selected
                    // index.
                    MetricRow("Overlay mapping", selectedActivity?.status?.name ?: "NO_OVERLAY_WINDOW")
                    OverlayLabeledValue("Analysis method", item.analysisMethod)
                    MetricRow("Contract version", item.analysisContractVersion.toString())
                    // A per-window provenance takes precedence over the overlay-level provenance.
                    OverlayLabeledValue("Provenance", selectedActivity?.window?.activityProvenance ?: item.provenance)
                    MetricRow("Quality flags", selectedActivity?.window?.qualityFlags.orEmpty().ifBlank { "none" })
                    MetricRow("Source window index", selectedActivity?.window?.sourceWindowIndex?.toString() ?: "Unavailable")
                }
            }
        }
    }
    if (mode == AppExperienceMode.DEVELOPER) Text("Offline Python creates feature windows and Shadow classes. Android only validates, stores, time-maps, and displays the imported research result; it does not recompute them.", style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun RouteMap(data: RideRouteData, selected: RideRouteSegment?, activitySegments: List<OverlayMappedRouteSegment>, onSelect: (RideRouteSegment) -> Unit, mode: AppExperienceMode) {
    // Starts on the network basemap. A load failure switches to the local style for as long as
    // this composition lives.
    val basemapState = remember { mutableStateOf(BasemapState.NETWORK) }
    val fallbackErrorMessage = remember { mutableStateOf<String?>(null) }
    val basemap = RoadSurfaceBasemaps.openFreeMap
    // The initial camera is computed once per ride and reused by the fit-route action.
    val initialCamera = remember(data.rideId) { cameraFor(data) }
    val cameraState = rememberCameraState(CameraPosition(0.0, initialCamera.first, 0.0, initialCamera.second))
    // GeoJSON positions are longitude first, hence the longitude-to-latitude pairs.
    val recordedGeoJson = remember(data.rideId) { lineGeoJson(data.locations.map { it.longitude to it.latitude }) }
    // The highlight is a straight line between the segment's two endpoints. A segment missing
    // either endpoint gets no highlight.
    val selectedGeoJson = selected?.let { segment ->
        val start = segment.start
        val end = segment.end
        if (start == null || end == null) null else lineGeoJson(listOf(start.longitude to start.latitude, end.longitude to end.latitude))
    }
    // Resets the camera to the same center and zoom computed for the initial view.
    SecondaryAction(stringResource(R.string.fit_route), icon = Icons.Filled.Place) { cameraState.position = CameraPosition(0.0, initialCamera.first, 0.0, initialCamera.second) }
    val basemapStyle = if (basemapState.value == BasemapState.NETWORK) BaseStyle.Uri(basemap.styleUri) else BaseStyle.Json(LOCAL_NEUTRAL_MAP_STYLE)
    // A map tap selects the nearest segment within the distance threshold. The click is consumed
    // even when no segment is close enough.
    MaplibreMap(
        modifier = Modifier.fillMaxWidth().height(360.dp),
        baseStyle = basemapStyle,
        cameraState = cameraState,
        onMapClick = { position, _ ->
            nearestSegment(data.segments, position)?.let(onSelect)
            ClickResult.Consume
        },
        onMapLoadFailed = { error ->
            fallbackErrorMessage.value = error
            basemapState.value = BasemapState.LOCAL_FALLBACK
        },
    ) {
        // Layers render in declaration order. Each wide casing goes beneath its narrower line to
        // form an outline, activity lines sit above the route, and the selected window sits on
        // top.
        val recorded = rememberGeoJsonSource(GeoJsonData.JsonString(recordedGeoJson))
        LineLayer(id = "recorded-route-casing", source = recorded, color = const(Color(0xFFF7F9FA)), width = const(8.dp))
        LineLayer(id = "recorded-route", source = recorded, color = const(Color(0xFF174E70)), width = const(5.dp))
        ACTIVITY_CLASS_ORDER.forEach { activityClass ->
            val geoJson = activitySegmentsGeoJson(activitySegments, activityClass) ?: return@forEach
            val source = rememberGeoJsonSource(GeoJsonData.JsonString(geoJson))
            // Lowercasing with Locale.US keeps layer ids independent of the device's
            // locale-specific casing rules.
            LineLayer(id = "activity-${activityClass.lowercase(Locale.US)}", source = source, color = const(activityColor(activityClass)), width = const(7.dp))
        }
        selectedGeoJson?.let { geoJson ->
            val source = rememberGeoJsonSource(GeoJsonData.JsonString(geoJson))
            LineLayer(id = "selected-window-casing", source = source, color = const(Color(0xFFF7F9FA)), width = const(11.dp))
            LineLayer(id = "selected-window", source = source, color = const(Color(0xFFFFA000)), width = const(8.dp))
        }
    }
    if (basemapState.value == BasemapState.LOCAL_FALLBACK) WarningSection(if (mode == AppExperienceMode.USER) stringResource(R.string.map_background_unavailable) else "Basemap fallback active: ${fallbackErrorMessage.value ?: "provider error"}")
    // The attribution text is filled from the network basemap's attribution, and it stays visible
    // while the local fallback style is shown.
    Text(text = stringResource(R.string.map_data_attribution, basemap.attribution), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

@Composable private fun ActivityLegend(mode: AppExperienceMode) {
    SummaryCard(stringResource(R.string.activity_legend)) {
        // Iterates the same order as the map's activity layers, so the legend covers exactly the
        // classes that can be drawn.
        ACTIVITY_CLASS_ORDER.forEach { value ->
            val presentation = UserStatusMapper.activity(value)
            val text = if (mode == AppExperienceMode.USER) presentation.localizedLabel() else "$value — ${activityDescription(value)}"
            StatusBadge(text, activityColor(value))
        }
        Text(stringResource(R.string.activity_color_boundary), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable private fun OverlayLabeledValue(label: String, value: String) { Text(label, style = MaterialTheme.typography.bodySmall); Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold) }

/**
 * Fixes the drawing order and the legend order. Only these class names are passed to
 * activitySegmentsGeoJson, so a matched segment with any other class is not drawn.
 */
private val ACTIVITY_CLASS_ORDER = listOf("BASELINE", "ACTIVE", "HIGH_ACTIVITY", "ORIENTATION_UNSTABLE", "INSUFFICIENT_DATA")

/**
 * Keeps only MATCHED segments of the given class that have both endpoints, and makes each one its
 * own two-point LineString. For example, two such segments produce a FeatureCollection of two
 * features. The function returns null when none qualify, so the caller skips the layer.
 */
private fun activitySegmentsGeoJson(segments: List<OverlayMappedRouteSegment>, activityClass: String): String? {
    val coordinateTexts = segments.filter { it.status == OverlayMappingStatus.MATCHED && it.activityClass == activityClass }.mapNotNull { mapped ->
        val start = mapped.routeSegment.start
        val end = mapped.routeSegment.end
        if (start == null || end == null) null else "[[${start.longitude},${start.latitude}],[${end.longitude},${end.latitude}]]"
    }
    if (coordinateTexts.isEmpty()) return null
    val features = coordinateTexts.joinToString { coordinateText -> """{"type":"Feature","properties":{},"geometry":{"type":"LineString","coordinates":$coordinateText}}""" }
    return """{"type":"FeatureCollection","features":[$features]}"""
}

/**
 * INSUFFICIENT_DATA and any unrecognized class share the fallback colour.
 */
private fun activityColor(activityClass: String): Color = when (activityClass) {
    "BASELINE" -> Color(0xFF546E7A)
    "ACTIVE" -> Color(0xFF3F51B5)
    "HIGH_ACTIVITY" -> Color(0xFF8E24AA)
    "ORIENTATION_UNSTABLE" -> Color(0xFFF57C00)
    else -> Color(0xFF8D8D8D)
}

private fun activityDescription(activityClass: String): String = when (activityClass) {
    "BASELINE" -> "lower technical baseline within this ride"
    "ACTIVE" -> "observed sensor activity"
    "HIGH_ACTIVITY" -> "high observed sensor activity only"
    "ORIENTATION_UNSTABLE" -> "orientation confounder"
    else -> "insufficient feature data"
}

/**
 * Requires at least one location, since min() and max() throw on an empty list. routeMapState
 * guarantees this by sending empty routes to Empty.
 */
private fun cameraFor(data: RideRouteData): Pair<Position, Double> {
    val latitudes = data.locations.map { it.latitude }
    val longitudes = data.locations.map { it.longitude }
    val minLatitude = latitudes.min()
    val maxLatitude = latitudes.max()
    val minLongitude = longitudes.min()
    val maxLongitude = longitudes.max()
    val center = Position((minLongitude + maxLongitude) / 2.0, (minLatitude + maxLatitude) / 2.0)
    val latitudeSpan = max(maxLatitude - minLatitude, 0.00001)
    // The longitude span is scaled by the cosine of the center latitude, so east-west extent is
    // compared in latitude-equivalent degrees. Both spans are floored so a single-point route does
    // not take the log of infinity.
    val longitudeSpan = max((maxLongitude - minLongitude) * cos(Math.toRadians(center.latitude)), 0.00001)
    // Zoom is log2(360 / span) minus 1.5. For example, a 0.01° span gives log2(36000) ≈ 15.14, so
    // zoom ≈ 13.64. A single point hits the 0.00001 floor, giving about 23.6, which is clamped to
    // 17.
    val zoom = ln(360.0 / max(latitudeSpan, longitudeSpan)) / ln(2.0) - 1.5
    return center to zoom.coerceIn(2.0, 17.0)
}

/**
 * Compares squared distances in raw degrees, with longitude unscaled. The 0.0004 limit equals a
 * 0.02° radius, so a tap farther than that from every segment selects nothing. On a tie,
 * minByOrNull keeps the first segment.
 */
private fun nearestSegment(segments: List<RideRouteSegment>, point: Position): RideRouteSegment? =
    segments.asSequence()
        .filter { it.start != null && it.end != null }
        .map { segment -> segment to pointSegmentDistanceSquared(point.longitude, point.latitude, segment.start!!, segment.end!!) }
        .minByOrNull { it.second }
        ?.takeIf { (_, distance) -> distance < 0.0004 }
        ?.first

private fun pointSegmentDistanceSquared(px: Double, py: Double, start: RouteLocationRow, end: RouteLocationRow): Double {
    val dx = end.longitude - start.longitude
    val dy = end.latitude - start.latitude
    // A zero-length segment is treated as a point, which avoids dividing by zero below.
    if (dx == 0.0 && dy == 0.0) return (px - start.longitude) * (px - start.longitude) + (py - start.latitude) * (py - start.latitude)
    // t is the projection of the point onto the segment, clamped to the segment's ends. For
    // example, with start (0,0), end (2,0) and point (1,1), t = 0.5 and the result is 1. With
    // point (3,1), t = 1.5 is clamped to 1, which gives a closest point of (2,0) and a result of
    // 2.
    val t = (((px - start.longitude) * dx + (py - start.latitude) * dy) / (dx * dx + dy * dy)).coerceIn(0.0, 1.0)
    val x = start.longitude + t * dx
    val y = start.latitude + t * dy
    return (px - x) * (px - x) + (py - y) * (py - y)
}

private fun lineGeoJson(points: List<Pair<Double, Double>>): String {
    // A LineString needs at least two positions, so a lone point is repeated. RouteMap is only
    // reached with a non-empty location list.
    val safePoints = if (points.size == 1) points + points.single() else points
    val coordinates = safePoints.joinToString { (longitude, latitude) -> "[$longitude,$latitude]" }
    return """{"type":"Feature","properties":{},"geometry":{"type":"LineString","coordinates":[$coordinates]}}"""
}

/**
 * Locale.US keeps a decimal point regardless of the device locale. For example, 12.345 shows as
 * "12.3 s".
 */
private fun seconds(value: Double?): String = value?.let { String.format(Locale.US, "%.1f s", it) } ?: "Unavailable"
/**
 * For example, 1_500_000_000 ns shows as "1.50 s".
 */
private fun nanos(value: Long?): String = value?.let { String.format(Locale.US, "%.2f s", it / 1_000_000_000.0) } ?: "Unavailable"
/**
 * Uses whichever endpoint accuracies exist, so one missing endpoint still yields the other's
 * value. The result is "Unavailable" only when both are absent.
 */
private fun accuracy(segment: RideRouteSegment): String {
    val start = segment.start
    val end = segment.end
    return listOf(start?.horizontalAccuracyMeters, end?.horizontalAccuracyMeters)
        .filterNotNull()
        .maxOrNull()
        ?.let { String.format(Locale.US, "%.1f m", it) }
        ?: "Unavailable"
}

/**
 * Marked composable because it reads colours from the current MaterialTheme.
 */
@Composable private fun qualityColor(quality: MappingQuality): Color = when (quality) {
    MappingQuality.GOOD -> MaterialTheme.colorScheme.primary
    MappingQuality.LIMITED -> MaterialTheme.colorScheme.tertiary
    MappingQuality.UNMAPPED -> MaterialTheme.colorScheme.error
}

// Tapping a route window always selects it; the previous selection is not toggled off.
fun selectedRouteWindow(previous: Int?, selected: Int): Int = selected
