/*
 * Builds the app's Compose shell: a four-tab bottom bar, the state that decides which tab, ride
 * and research panel are shown, and the ride history and ride detail screens reached from it.
 * RoadSurfaceApp owns three saveable values (the tab name, a requested ride id and a coverage
 * request flag) and passes them down as MutableState, so Home and Research can switch tabs and
 * hand over a ride or panel request in one step. Each receiving area reads such a request in a
 * LaunchedEffect, copies it into its own saveable state and clears it through a callback, so a
 * request acts once. The ride detail screen loads details, route preview and overlay entries per
 * ride id and shows either user cards built from string resources or developer cards, and the raw
 * export runs in a coroutine that reports through shared MutableState values before handing the
 * ZIP to the system share sheet.
 */
package de.pridavio.ui.screen

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import de.pridavio.R
import de.pridavio.coverage.ResearchCoverageData
import de.pridavio.coverage.ResearchProcessingStatus
import de.pridavio.coverage.ResearchProcessingStatusMapper
import de.pridavio.data.local.entity.ResearchUploadEntity
import de.pridavio.export.RideExporter
import de.pridavio.feedback.RideFeedbackContext
import de.pridavio.history.RideDetails
import de.pridavio.history.RideHistorySource
import de.pridavio.history.RideSummary
import de.pridavio.overlay.ResearchOverlayStore
import de.pridavio.profile.MountPosition
import de.pridavio.profile.RecordingProfile
import de.pridavio.profile.UNKNOWN_CONTEXT_VALUE
import de.pridavio.route.RideRoutePreview
import de.pridavio.route.RideRoutePreviewSource
import de.pridavio.route.RideRouteSource
import de.pridavio.sensor.MotionSensor
import de.pridavio.settings.AppExperienceMode
import de.pridavio.ui.components.BackHeader
import de.pridavio.ui.components.CockpitOutlinedButton
import de.pridavio.ui.components.InfoSection
import de.pridavio.ui.components.LoadingState
import de.pridavio.ui.components.MetricRow
import de.pridavio.ui.components.PrimaryAction
import de.pridavio.ui.components.SecondaryAction
import de.pridavio.ui.components.SectionHeader
import de.pridavio.ui.components.StatusBadge
import de.pridavio.ui.components.SummaryCard
import de.pridavio.ui.components.WarningSection
import de.pridavio.ui.presentation.UserReasonMapper
import de.pridavio.ui.presentation.UserStatusMapper
import de.pridavio.ui.presentation.localizedExplanation
import de.pridavio.ui.presentation.localizedLabel
import de.pridavio.ui.presentation.rideHeadline
import de.pridavio.ui.presentation.uploadContributionVisible
import de.pridavio.ui.theme.AppDimensions
import de.pridavio.upload.ResearchSharingUiState
import java.io.File
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Plain label text kept as a public constant; nothing in this file reads it.
 */
const val STATIC_CHECK_ACTION = "OPEN STATIC SENSOR CHECK"

const val RESEARCH_MAP_ACTION = "VIEW RESEARCH MAP"

/**
 * The order matches the developer-mode section headers on the ride detail page: "Research
 * summary", the route header, "Capture quality", then "Technical details".
 */
val RIDE_DETAIL_SECTION_TITLES = listOf(
    "Research summary",
    "Route",
    "Capture quality",
    "Technical details",
)

/**
 * Only the exact status string "RECORDING" disables the map; any other value, including an empty
 * or unknown status, enables it.
 */
fun researchMapEnabled(rideStatus: String): Boolean = rideStatus != "RECORDING"

/**
 * A null quality, as for rides that have no diagnostics, reads as "Unavailable"; any non-null
 * string, even an empty one, is returned unchanged.
 */
fun measurementQualityDisplay(value: String?): String = value ?: "Unavailable"

/**
 * Only DEVELOPER returns true, so every other mode, USER included, hides the developer research
 * summary.
 */
fun developerDetailsVisible(experienceMode: AppExperienceMode): Boolean = experienceMode == AppExperienceMode.DEVELOPER

@Composable
fun RoadSurfaceApp(
    historySource: RideHistorySource,
    rideExporter: RideExporter,
    routeSource: RideRouteSource,
    routePreviewSource: RideRoutePreviewSource,
    overlayStore: ResearchOverlayStore,
    recordingProfile: RecordingProfile,
    onSaveProfile: (RecordingProfile) -> Unit,
    experienceMode: AppExperienceMode,
    onExperienceModeChange: (AppExperienceMode) -> Unit,
    recordingActive: Boolean,
    appVersion: String,
    researchCoverage: ResearchCoverageData? = null,
    researchCoverageLoading: Boolean = false,
    researchCoverageError: String? = null,
    researchSharing: ResearchSharingUiState = ResearchSharingUiState(),
    onResearchUploadsEnabled: (Boolean) -> Unit = {},
    onEnroll: () -> Unit = {},
    onDeleteUploadedData: () -> Unit = {},
    onUploadExisting: () -> Unit = {},
    onFutureOnly: () -> Unit = {},
    onOpenResearchIntroduction: () -> Unit = {},
    staticCheckContent: @Composable () -> Unit,
    rideContent: @Composable (onOpenRide: (String) -> Unit, onOpenProfile: () -> Unit, onOpenCoverage: () -> Unit) -> Unit,
) {
    // The tab is saved by its enum name rather than the enum value, so rememberSaveable can store
    // it as a plain String without a custom Saver.
    val destinationName = rememberSaveable { mutableStateOf("HOME") }
    // Set by Home or Research to ask the Rides tab to open a ride; RideHistoryArea clears it back
    // to null once it has taken the id.
    val selectedRideId = rememberSaveable { mutableStateOf<String?>(null) }
    // True while the research tab is asked to open its coverage view.
    val coverageRequested = rememberSaveable { mutableStateOf(false) }
    // valueOf throws IllegalArgumentException for an unknown name, so every string written into
    // destinationName, here and in the callbacks below, has to be exactly an entry name such as
    // "RIDES".
    val currentDestination = TopLevelDestination.valueOf(destinationName.value)
    // statusBarsPadding keeps the content below the status bar, and the Scaffold padding handed to
    // the content keeps it clear of the bottom bar.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        bottomBar = {
            RoadSurfaceAppBottomBar(currentDestination, destinationName)
        },
    ) { padding ->
        RoadSurfaceAppContent(currentDestination, rideContent, selectedRideId, destinationName, coverageRequested, historySource, rideExporter, routeSource, routePreviewSource, overlayStore, experienceMode, researchSharing, appVersion, staticCheckContent, researchCoverage, researchCoverageLoading, researchCoverageError, recordingProfile, onSaveProfile, onExperienceModeChange, recordingActive, onResearchUploadsEnabled, onEnroll, onUploadExisting, onFutureOnly, onOpenResearchIntroduction, onDeleteUploadedData, padding)
    }
}

// The bottom navigation bar, one item for each top-level tab.
// The selected tab is stored by its destination name.
@Composable
private fun RoadSurfaceAppBottomBar(
    destination: TopLevelDestination,
    selectedTabState: MutableState<String>
) {
    // Zero tonal elevation keeps the bar the same colour as the surface behind it.
    NavigationBar(
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp
    ) {
        // The icon `when` below has no else branch and is used as an expression, so it names every
        // entry; adding a destination without an icon does not compile.
        TopLevelDestination.entries.forEach { item ->
            val label = stringResource(item.labelRes)
            // Selecting an item only writes its name into the shared state; the Scaffold reads
            // that value again and recomposes with the new destination.
            NavigationBarItem(
                selected = item == destination,
                onClick = { selectedTabState.value = item.name },
                icon = {
                    Icon(
                        imageVector = when (item) {
                            TopLevelDestination.HOME -> Icons.Default.Home
                            TopLevelDestination.RIDES -> Icons.AutoMirrored.Filled.List
                            TopLevelDestination.RESEARCH -> Icons.Default.Search
                            TopLevelDestination.PROFILE -> Icons.Default.Person
                        },
                        contentDescription =
                        stringResource(R.string.navigation_content_description, label)
                    )
                },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.primary,
                    selectedTextColor = MaterialTheme.colorScheme.primary,
                    indicatorColor = Color.Transparent,
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
            )
        }
    }
}

/**
 * Shows one area per destination. HOME delegates to homeContent, whose three callbacks are passed
 * in this order: ride, profile, research.
 */
@Composable
private fun RoadSurfaceAppContent(
    destination: TopLevelDestination,
    homeContent: @Composable (
        onRideClick: (String) -> Unit,
        onProfileClick: () -> Unit,
        onResearchClick: () -> Unit
    ) -> Unit,
    selectedRideIdState: MutableState<String?>,
    selectedTabState: MutableState<String>,
    coverageRequestedState: MutableState<Boolean>,
    rideHistorySource: RideHistorySource,
    rideExporter: RideExporter,
    rideRouteSource: RideRouteSource,
    ridePreviewSource: RideRoutePreviewSource,
    researchOverlayStore: ResearchOverlayStore,
    appExperienceMode: AppExperienceMode,
    researchSharingState: ResearchSharingUiState,
    appVersion: String,
    staticCheckContent: @Composable () -> Unit,
    researchCoverage: ResearchCoverageData?,
    researchCoverageLoading: Boolean,
    researchCoverageError: String?,
    recordingProfile: RecordingProfile,
    onSaveProfile: (RecordingProfile) -> Unit,
    onExperienceModeChange: (AppExperienceMode) -> Unit,
    recordingActive: Boolean,
    onResearchUploadsEnabled: (Boolean) -> Unit,
    onEnroll: () -> Unit,
    onUploadExisting: () -> Unit,
    onFutureOnly: () -> Unit,
    onOpenResearchIntroduction: () -> Unit,
    onDeleteUploadedData: () -> Unit,
    innerPadding: PaddingValues
) {
    // The Scaffold padding is applied once here, so no area below has to handle the bottom bar
    // itself.
    Box(modifier = Modifier
        .fillMaxSize()
        .padding(innerPadding)) {
        // Only the current destination is composed, so leaving a tab drops that area's remember
        // state; its rememberSaveable values are not restored when the tab is composed again
        // later.
        when (destination) {
            TopLevelDestination.HOME -> homeContent(
                { rideId ->
                    selectedRideIdState.value = rideId
                    // The ride id is stored before the tab changes, so when RideHistoryArea
                    // composes on the Rides tab its LaunchedEffect already sees the id and opens
                    // that ride instead of the list.
                    selectedTabState.value = "RIDES"
                },
                { selectedTabState.value = "PROFILE" },
                {
                    // The panel flag is set along with the tab switch so the research tab opens
                    // with its panel shown. It stays true until ResearchArea calls
                    // onRequestedCoverageConsumed.
                    coverageRequestedState.value = true
                    selectedTabState.value = "RESEARCH"
                }
            )
            // RideHistoryArea receives only the uploads list from the sharing state, which it uses
            // to derive each ride's research processing status.
            TopLevelDestination.RIDES -> RideHistoryArea(
                historySource = rideHistorySource,
                rideExporter = rideExporter,
                routeSource = rideRouteSource,
                routePreviewSource = ridePreviewSource,
                overlayStore = researchOverlayStore,
                experienceMode = appExperienceMode,
                uploads = researchSharingState.uploads,
                appVersion = appVersion,
                requestedRideId = selectedRideIdState.value,
                onRequestedRideConsumed = { selectedRideIdState.value = null },
                onStartFirstRide = { selectedTabState.value = "HOME" }
            )
            // The uploadsAllowed flag is derived from the current consent on every recomposition,
            // so a consent change is reflected here at once.
            TopLevelDestination.RESEARCH -> ResearchArea(
                staticCheckContent = staticCheckContent,
                experienceMode = appExperienceMode,
                coverage = researchCoverage,
                uploadsAllowed = uploadContributionVisible(researchSharingState.consent),
                coverageLoading = researchCoverageLoading,
                coverageError = researchCoverageError,
                requestedCoverage = coverageRequestedState.value,
                onRequestedCoverageConsumed = { coverageRequestedState.value = false },
                onOpenRide = { rideId ->
                    selectedRideIdState.value = rideId
                    selectedTabState.value = "RIDES"
                }
            )
            // The profile screen receives its callbacks unchanged; saving, mode changes and
            // sharing actions are all handled by the caller of RoadSurfaceApp.
            TopLevelDestination.PROFILE -> RecordingProfileScreen(
                profile = recordingProfile,
                onSave = onSaveProfile,
                experienceMode = appExperienceMode,
                onExperienceModeChange = onExperienceModeChange,
                recordingActive = recordingActive,
                appVersion = appVersion,
                researchSharing = researchSharingState,
                onResearchUploadsEnabled = onResearchUploadsEnabled,
                onEnroll = onEnroll,
                onUploadExisting = onUploadExisting,
                onFutureOnly = onFutureOnly,
                onOpenResearchIntroduction = onOpenResearchIntroduction,
                onDeleteUploadedData = onDeleteUploadedData
            )
        }
    }
}

// Research screen: switches between the coverage view, the static sensor check
// and the research overview.
@Composable
private fun ResearchArea(
    staticCheckContent: @Composable () -> Unit,
    experienceMode: AppExperienceMode,
    coverage: ResearchCoverageData?,
    uploadsAllowed: Boolean,
    coverageLoading: Boolean,
    coverageError: String?,
    requestedCoverage: Boolean,
    onRequestedCoverageConsumed: () -> Unit,
    onOpenRide: (String) -> Unit
) {
    // Both flags are saveable, so an open static check or coverage view survives rotation while
    // this tab stays composed.
    var staticCheckVisible by rememberSaveable { mutableStateOf(false) }
    var coverageVisible by rememberSaveable { mutableStateOf(false) }
    // The effect reruns only when the flag changes. After it sets the local flags it calls
    // onRequestedCoverageConsumed, which turns the flag false; the rerun with false does nothing,
    // so each request opens the panel once.
    LaunchedEffect(requestedCoverage) {
        if (requestedCoverage) {
            // The static check is closed first because coverage wins in the `when` below, and
            // returning from coverage should lead to the overview rather than a stale check.
            staticCheckVisible = false
            coverageVisible = true
            onRequestedCoverageConsumed()
        }
    }

    when {
        // Both conditions are needed: if the coverage view was requested while the data is still
        // null, the overview shows, but coverageVisible stays true, so the coverage screen appears
        // by itself as soon as the data arrives.
        coverageVisible && coverage != null -> ResearchCoverageScreen(
            coverage = coverage,
            onBack = { coverageVisible = false },
            onOpenRide = onOpenRide
        )
        // The static check replaces the overview and gets a back header that only clears its own
        // flag.
        staticCheckVisible -> Column(Modifier.fillMaxSize()) {
            BackHeader(
                title = stringResource(R.string.research_title),
                backLabel = stringResource(R.string.back_to_research),
                onBack = { staticCheckVisible = false }
            )
            // weight(1f) gives the check all the height left below the header, since the outer
            // Column is not scrollable in this branch.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            ) { staticCheckContent() }
        }
        else -> Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = AppDimensions.screenHorizontalPadding,
                    vertical = AppDimensions.screenVerticalPadding
                ),
            verticalArrangement = Arrangement.spacedBy(AppDimensions.itemSpacing)
        ) {
            SectionHeader(
                title = stringResource(R.string.research_title),
                subtitle = if (experienceMode == AppExperienceMode.USER) {
                    stringResource(R.string.research_subtitle)
                } else {
                    "Tools and boundaries for collecting scientifically usable measurements"
                }
            )
            SummaryCard(stringResource(R.string.ride_research)) {
                Text(
                    text = if (experienceMode == AppExperienceMode.USER) {
                        stringResource(R.string.ride_research_description)
                    } else {
                        "Open a saved ride from Rides to inspect its recorded GPS path and deterministic time-mapping quality."
                    }
                )
            }
            // The card reports loading and error states itself; the open callback is guarded so a
            // tap has no effect while coverage is still null.
            ContributionSummaryCard(
                coverage = coverage,
                loading = coverageLoading,
                error = coverageError,
                uploadsAllowed = uploadsAllowed,
                onOpenCoverage = { if (coverage != null) coverageVisible = true }
            )
            SummaryCard(stringResource(R.string.static_sensor_check)) {
                Text(
                    if (experienceMode == AppExperienceMode.USER) {
                        stringResource(R.string.static_sensor_check_short)
                    } else {
                        "Run the existing stationary delivery and noise check before recording. Its thresholds and classification logic are unchanged."
                    }
                )
                // Opening the check only flips the local flag; the check content itself comes from
                // the caller through staticCheckContent.
                PrimaryAction(
                    text = stringResource(R.string.open_static_sensor_check),
                    onClick = { staticCheckVisible = true }
                )
            }
            // This section starts expanded, so the current research status is visible without a
            // tap.
            InfoSection(
                text = if (experienceMode == AppExperienceMode.USER) {
                    stringResource(R.string.no_road_classification)
                } else {
                    "Offline feature extraction and ML analysis remain in the local Python research pipeline and are not executed by this Android app."
                },
                title = stringResource(R.string.current_research_status),
                initiallyExpanded = true
            )
        }
    }
}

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
    // The list stays null until the flow's first emission, which lets the list tell "still
    // loading" apart from "no rides".
    val rideSummaries by historySource.rideSummaries.collectAsState(initial = null)
    // This is the ride shown here, separate from the app-level request; the list sets it directly,
    // while requests from other tabs come through requestedRideId.
    var selectedRideId by rememberSaveable { mutableStateOf<String?>(null) }
    var showResearchMap by rememberSaveable { mutableStateOf(false) }

    // Keyed on the requested id, so a new request replaces whatever ride or map was open. The
    // early return ignores null, which is also the value this effect itself causes through
    // onRequestedRideConsumed.
    LaunchedEffect(requestedRideId) {
        val rideId = requestedRideId ?: return@LaunchedEffect
        selectedRideId = rideId
        // The map is closed so the requested ride always opens on its detail page.
        showResearchMap = false
        onRequestedRideConsumed()
    }

    // Copied into a local val so the smart cast to non-null holds for the rest of this branch.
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
        // Before the summaries load, or if the ride is not in the list, this is null and the
        // detail page is shown even if the map flag is set.
        val rideSummary = rideSummaries?.firstOrNull { it.rideId == rideId }
        // The map needs the summary from the list, while the detail page loads its own details by
        // id.
        if (showResearchMap && rideSummary != null) {
            ResearchMapScreen(
                rideSummary,
                routeSource,
                overlayStore,
                experienceMode,
                { showResearchMap = false },
            )
        } else {
            // remember keyed on the id keeps one flow per ride, so recomposition does not restart
            // the query; switching rides creates a new flow.
            val detailFlow = remember(rideId) {
                historySource.observeRideDetails(rideId)
            }
            // Null until the first emission; RideDetailScreen shows its loading state for null.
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
                    // Both are reset so the list shows next and a later ride does not open
                    // straight into the map.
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
    // Only horizontal padding is applied, so the list scrolls edge to edge vertically.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = AppDimensions.screenHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each row's click is narrowed to its ride id before it reaches the area's selection
        // state.
        rideHistoryListItems(rides, experienceMode, onStartFirstRide, routePreviewSource) { onRideSelected(it.rideId) }
    }
}

/*
 * Ride detail page: header, summary cards, route card, feedback dialog and,
 * for developer modes, the technical details. Shows a loading state while
 * the details are not yet available.
 */
@Composable
private fun RideDetailScreen(details: RideDetails?, rideExporter: RideExporter, routePreviewSource: RideRoutePreviewSource, overlayStore: ResearchOverlayStore, uploads: List<ResearchUploadEntity>, appVersion: String, onResearchMap: () -> Unit, experienceMode: AppExperienceMode, onBack: () -> Unit) {
    // The context is kept for the export share intent, and the resources for the user export card.
    val context = LocalContext.current
    val resources = LocalResources.current
    // Export coroutines run in this scope, so they are cancelled if the detail page leaves
    // composition.
    val scope = rememberCoroutineScope()
    var technicalDetailsExpanded by rememberSaveable { mutableStateOf(false) }
    // The export flag and message are saveable MutableState objects rather than delegated vars,
    // because both export sections and the export coroutine write to them directly.
    val exporting = rememberSaveable { mutableStateOf(false) }
    val exportMessage = rememberSaveable { mutableStateOf<String?>(null) }
    // The route preview uses plain remember, so it is loaded again after a configuration change.
    var routePreview by remember { mutableStateOf<RideRoutePreview?>(null) }
    var routePreviewLoaded by remember { mutableStateOf(false) }
    // Saveable so an open feedback dialog opens again after rotation.
    var feedbackDialogOpen by rememberSaveable { mutableStateOf(false) }
    // The dialog is composed outside the Column and only after details exist, since its context
    // needs the ride id, status and diagnostics.
    if (feedbackDialogOpen && details != null) {
        // The status is derived on each recomposition from the ride id and the current uploads, so
        // it follows upload changes while the dialog is open.
        val status = ResearchProcessingStatusMapper.forRide(details.summary.rideId, uploads)
        FeedbackDialog(
            appVersion = appVersion,
            deviceModel = details.summary.deviceModel,
            ride = RideFeedbackContext(
                rideId = details.summary.rideId,
                rideStatus = details.summary.status,
                processingStatus = stringResource(status.labelRes),
                measurementQuality = UserStatusMapper
                    .measurementQuality(details.diagnostics?.measurementQuality)
                    .localizedLabel(),
            ),
            onDismiss = { feedbackDialogOpen = false },
        )
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(AppDimensions.screenHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(AppDimensions.itemSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        BackHeader(
            title = stringResource(R.string.ride_details),
            backLabel = stringResource(R.string.back_to_rides),
            onBack = onBack,
        )
        // Returning from the Column here skips everything below, including the LaunchedEffect and
        // the overlay flow, until details arrive.
        if (details == null) {
            LoadingState(stringResource(R.string.loading_ride_details))
            return@Column
        }

        val summary = details.summary
        // The same mapping as the dialog, so the card and the feedback context show the same
        // status.
        val researchStatus = ResearchProcessingStatusMapper.forRide(summary.rideId, uploads)
        // Keyed on the ride id: the flag is reset first so the headline does not describe the
        // previous ride's preview while the new one loads. runCatching turns a failed load into
        // null, and loaded still becomes true, so the headline then works from "loaded, no
        // distance".
        LaunchedEffect(summary.rideId) {
            routePreviewLoaded = false
            routePreview = runCatching { routePreviewSource.load(summary.rideId) }.getOrNull()
            routePreviewLoaded = true
        }
        // Keyed on the ride id so the overlay flow is created once per ride; the empty initial
        // list means the sensor activity card shows "not available" until the first emission.
        val overlayEntries by remember(summary.rideId) {
            overlayStore.observeForRide(summary.rideId)
        }.collectAsState(initial = emptyList())
        // Gets both the loaded flag and the distance, so it can tell loading apart from a finished
        // load that has no GPS distance.
        val headline = rideHeadline(routePreviewLoaded, routePreview?.recordedGpsPathDistanceMeters)
        SummaryCard(
            title = if (experienceMode == AppExperienceMode.USER) stringResource(R.string.ride_summary) else "Capture overview",
        ) {
            rideDetailSummaryCard(
                mode = experienceMode,
                summary = summary,
                headline = headline,
                details = details,
                status = researchStatus,
                routePreview = routePreview,
            )
        }
        // USER gets the cards built from string resources; every other mode takes the else branch
        // further down. The research summary block between them shows only in DEVELOPER.
        if (experienceMode == AppExperienceMode.USER) {
            SummaryCard(stringResource(R.string.processing_card_title)) {
                StatusBadge(stringResource(researchStatus.labelRes))
                Text(stringResource(researchStatus.explanationRes))
                // Error reasons are listed only for the PROBLEM status; the other statuses show
                // just their badge and explanation.
                if (researchStatus == ResearchProcessingStatus.PROBLEM) {
                    // Only uploads whose source entity is this ride are used, and rows without an
                    // error code are skipped. distinct removes repeats of the same code across
                    // upload rows.
                    val errorCodes = uploads
                        .asSequence()
                        .filter { upload -> upload.sourceEntityId == summary.rideId }
                        .mapNotNull { upload -> upload.lastErrorCode }
                        .distinct()
                        .toList()
                    // A PROBLEM status with no stored code still shows a line, so the card never
                    // ends with an empty reason list.
                    if (errorCodes.isEmpty()) {
                        Text(stringResource(R.string.technical_reason_unavailable), style = MaterialTheme.typography.bodySmall)
                    } else {
                        // A second distinct is needed because different codes can map to the same
                        // reason resource; two such codes then produce one line.
                        errorCodes
                            .map(UserReasonMapper::uploadError)
                            .distinct()
                            .forEach { reason ->
                                Text(stringResource(reason), style = MaterialTheme.typography.bodySmall)
                            }
                    }
                }
            }
            SummaryCard(stringResource(R.string.feedback_title)) {
                Text(stringResource(R.string.feedback_intro))
                SecondaryAction(
                    text = stringResource(R.string.feedback_open),
                    onClick = { feedbackDialogOpen = true },
                )
                Text(
                    stringResource(R.string.feedback_privacy_note),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Developer-only block; its texts are fixed English, not resources.
        if (developerDetailsVisible(experienceMode)) {
            SectionHeader("Research summary")
            SummaryCard("Capture research usability") {
                MetricRow("Sensor samples", formatCount(summary.sensorSampleCount))
                MetricRow("Location samples", formatCount(summary.locationSampleCount))
                // These rows are fixed text because the feature and frequency windows are not
                // computed on the device.
                MetricRow("Feature windows", "Unavailable on Android")
                MetricRow("Frequency windows", "Unavailable on Android")
                val diagnostics = details.diagnostics
                // Rides without diagnostics show a note instead of a guessed quality.
                if (diagnostics == null) {
                    Text("Unavailable for this ride. No result is inferred for older data.")
                } else {
                    StatusBadge(diagnostics.measurementQuality)
                    Text("This describes capture usability for research; it is not road quality.")
                    // The codes are stored as one comma-separated string. Blank parts are dropped,
                    // so an empty value shows no bullets, and an entry such as X_Y is shown as "x
                    // y".
                    diagnostics.measurementQualityReasonCodes
                        .split(',')
                        .filter(String::isNotBlank)
                        .forEach { reason -> Text("• ${reason.replace('_', ' ').lowercase()}") }
                    MetricRow("Mounting instability", diagnostics.mountingInstability)
                }
                WarningSection(
                    "Feature windows and feature counts are unavailable on Android. They are generated only by the local Python pipeline.",
                )
            }
        }

        SectionHeader(stringResource(R.string.route))
        SummaryCard(
            title = if (experienceMode == AppExperienceMode.USER) stringResource(R.string.recorded_route_research) else "Recorded route research",
        ) {
            // The card receives the map callback and the preview state, so it can offer the
            // research map and show the preview once loading is done.
            rideDetailResearchCard(
                mode = experienceMode,
                summary = summary,
                onOpenResearchMap = onResearchMap,
                routePreviewReady = routePreviewLoaded,
                routePreview = routePreview,
            )
        }

        if (experienceMode == AppExperienceMode.USER) {
            SectionHeader(stringResource(R.string.research_section))
            SummaryCard(stringResource(R.string.sensor_activity_research)) {
                // Availability here depends only on whether any overlay entry exists for the ride.
                val availability = UserStatusMapper.overlayAvailable(overlayEntries.isNotEmpty())
                StatusBadge(availability.localizedLabel(), availability.tone)
                Text(availability.localizedExplanation())
                Text(
                    stringResource(R.string.sensor_activity_boundary),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            SectionHeader(stringResource(R.string.vehicle))
            SummaryCard(stringResource(R.string.ride_context_vehicle)) {
                // Each part is localized on its own, so a missing manufacturer reads as "Not
                // recorded" followed by the model.
                MetricRow(
                    stringResource(R.string.vehicle),
                    "${localizedContextDisplay(summary.vehicleManufacturer)} ${localizedContextDisplay(summary.vehicleModel)}",
                )
                MetricRow(
                    stringResource(R.string.phone_placement_value),
                    localizedMountPosition(summary.mountPosition),
                )
            }
            SectionHeader(stringResource(R.string.recording_quality))
            SummaryCard(stringResource(R.string.recording_quality)) {
                // A null diagnostics value is passed through, so the mapper decides what rides
                // without diagnostics show.
                val availability = UserStatusMapper.measurementQuality(details.diagnostics?.measurementQuality)
                StatusBadge(availability.localizedLabel(), availability.tone)
                Text(availability.localizedExplanation())
                // Unlike the developer list, each code is mapped to a localized reason label
                // instead of being reformatted.
                details.diagnostics?.measurementQualityReasonCodes?.split(',')?.filter(String::isNotBlank)?.forEach { reason ->
                    Text("• ${UserStatusMapper.qualityReason(reason).localizedLabel()}")
                }
                Text(
                    stringResource(R.string.recording_quality_boundary_short),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            SummaryCard(stringResource(R.string.raw_export_title)) {
                // The user export card shares the same exporting and message state as the
                // developer section, so an export started in one mode shows its progress in the
                // other.
                rideDetailExportCard(
                    summary = summary,
                    exportingState = exporting,
                    scope = scope,
                    exporter = rideExporter,
                    exportMessageState = exportMessage,
                    resources = resources,
                    context = context,
                )
            }
        } else {
            SectionHeader("Capture quality")
            SummaryCard("Sensor continuity") {
                MetricRow("Location coverage", "${formatCount(summary.locationSampleCount)} recorded fixes")
                // The message and the forEach together cover the empty case: the text shows and
                // the loop adds no rows.
                if (details.sensorTypeCounts.isEmpty()) Text("No sensor samples stored.")
                details.sensorTypeCounts.forEach { count ->
                    MetricRow(sensorDisplayName(count.sensorType), "${formatCount(count.sampleCount)} samples")
                }
                details.diagnostics?.let { diagnostics ->
                    MetricRow("Writer queue maximum", "${diagnostics.maxQueueDepth} / ${diagnostics.queueCapacity}")
                    MetricRow("Written batches", "${diagnostics.sensorBatchesWritten} sensor / ${diagnostics.locationBatchesWritten} location")
                    // The warning appears only when a writer error type was recorded.
                    diagnostics.writerErrorType?.let { failure ->
                        WarningSection("Writer error: $failure")
                    }
                }
            }
            SectionHeader("Technical details", subtitle = "Expanded only when needed")
            // The expansion flag is saveable, so the section stays open after rotation.
            CockpitOutlinedButton(
                onClick = { technicalDetailsExpanded = !technicalDetailsExpanded },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (technicalDetailsExpanded) "Hide technical details" else "Show technical details")
            }
            // The developer export is reachable only with the technical details expanded.
            if (technicalDetailsExpanded) {
                TechnicalDetailCards(details)
                SummaryCard("Raw data export") {
                    exportSection(
                        summary = summary,
                        exporting = exporting,
                        exportNote = exportMessage,
                        scope = scope,
                        exporter = rideExporter,
                        context = context,
                    )
                }
            }
        }
    }
}

// Privacy warning and raw export action shown inside the ride detail summary card.
@Composable
private fun ColumnScope.exportSection(summary: RideSummary, exporting: MutableState<Boolean>, exportNote: MutableState<String?>, scope: CoroutineScope, exporter: RideExporter, context: Context) {
    // The privacy note sits directly above the button, so it is seen before an export starts.
    Text(
        text = "The ZIP contains complete sensor data, precise location data, and timestamps. Share it only with recipients you trust.",
        style = MaterialTheme.typography.bodySmall
    )
    // While an export runs the label changes and the button is disabled; it is also disabled for a
    // ride that is still recording.
    PrimaryAction(
        text = if (exporting.value) "Exporting…" else "Export ride",
        enabled = !exporting.value && summary.status != "RECORDING",
        onClick = remember(exporting, exportNote, scope, exporter, summary, context) { {
            // The flag is set before the coroutine starts, so a second tap in the same frame finds
            // the button already disabled.
            exporting.value = true
            exportNote.value = "Exporting complete raw data…"
            // exportRawData clears the flag in its finally block, so the button enables again
            // after success, failure or cancellation of the scope.
            scope.launch { exporter.exportRawData(summary, context, exportNote, exporting) }
        } }
    )
    // The note stays after the export, showing the last outcome until a new export replaces it.
    exportNote.value?.let { Text(text = it) }
}

@Composable
private fun TechnicalDetailCards(details: RideDetails) {
    val summary = details.summary
    SummaryCard(
        title = "Ride metadata"
    ) {
        // Context values pass through contextDisplay, so unknown or blank fields read as "Not
        // recorded".
        MetricRow("Ride ID", summary.rideId)
        MetricRow("App version", summary.appVersion)
        MetricRow("Capture schema", summary.captureSchemaVersion.toString())
        MetricRow("Device", contextDisplay(summary.deviceModel))
        MetricRow("Vehicle type", contextDisplay(summary.vehicleType))
        MetricRow("Vehicle", "${contextDisplay(summary.vehicleManufacturer)} ${contextDisplay(summary.vehicleModel)}")
        MetricRow("Mounting", "${contextDisplay(summary.mountingType)} / ${contextDisplay(summary.mountPosition)}")
        MetricRow("Vibration damper", contextDisplay(summary.vibrationDamper))
    }
    SummaryCard(
        title = "Location time range"
    ) {
        // Elapsed realtime is shown as raw nanoseconds; a missing value reads as "Unavailable".
        MetricRow("First elapsed realtime", details.firstLocationElapsedRealtimeNanos?.let { "$it ns" } ?: "Unavailable")
        MetricRow("Last elapsed realtime", details.lastLocationElapsedRealtimeNanos?.let { "$it ns" } ?: "Unavailable")
    }
    SummaryCard(
        title = "Sensor hardware"
    ) {
        // As in sensor continuity, the message covers the empty list and the loop adds nothing.
        if (details.sensorHardware.isEmpty()) Text("Sensor hardware unavailable for this ride.")
        details.sensorHardware.forEach { sensor ->
            Text(text = "${sensorDisplayName(sensor.sensorType)}: ${sensor.name}", fontWeight = FontWeight.SemiBold)
            Text(
                text = "${sensor.vendor} · resolution ${sensor.resolution} · range ${sensor.maximumRange} · min delay ${sensor.minimumDelayMicroseconds} µs",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
internal fun statusColor(status: String): Color = when (status) {
    "FAILED" -> MaterialTheme.colorScheme.error
    "COMPLETED" -> MaterialTheme.colorScheme.primary
    else -> MaterialTheme.colorScheme.tertiary
}

/**
 * Looks up the MotionSensor entry with the same Android sensor type; an unmatched type 99 reads as
 * "Sensor type 99".
 */
private fun sensorDisplayName(androidType: Int): String = MotionSensor.entries.firstOrNull { it.androidType == androidType }?.displayName ?: "Sensor type $androidType"

/**
 * Grouping follows the default locale, so 12345 becomes "12,345" in English and "12.345" in
 * German.
 */
internal fun formatCount(count: Long): String = NumberFormat.getIntegerInstance().format(count)

/**
 * Null reads as a dash. From 1000 m the value is in kilometres with two decimals, so 1500.0 gives
 * "1.50 km" (with a comma in German); below that it is rounded to whole metres, so 850.4 gives
 * "850 m".
 */
internal fun formatDistance(distanceMeters: Double?): String = when {
    distanceMeters == null -> "—"
    distanceMeters >= 1000.0 -> String.format(Locale.getDefault(), "%.2f km", distanceMeters / 1000.0)
    else -> String.format(Locale.getDefault(), "%.0f m", distanceMeters)
}

/**
 * The unknown-context marker and blank strings both read as "Not recorded"; any other value is
 * shown as stored.
 */
fun contextDisplay(value: String): String = if (value == UNKNOWN_CONTEXT_VALUE || value.isBlank()) "Not recorded" else value

@Composable
internal fun localizedContextDisplay(value: String): String = if (value == UNKNOWN_CONTEXT_VALUE || value.isBlank()) stringResource(R.string.not_recorded) else value

@Composable
private fun localizedMountPosition(value: String): String = MountPosition.entries.firstOrNull { it.name == value }?.displayNameRes?.let { stringResource(it) } ?: localizedContextDisplay(value)

internal fun shareZip(context: Context, file: File) {
    // The authority is the package name plus ".exports", and a FileProvider with that authority
    // has to be declared for the file's directory or getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.exports", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/zip"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The URI is also set as ClipData so the read grant flag applies to it on Android versions
        // that grant through ClipData.
        clipData = ClipData.newRawUri(file.name, uri)
        // The receiving app gets only temporary read access to this one content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser lets the user pick the target app each time instead of a saved default.
    context.startActivity(Intent.createChooser(intent, "Share raw ride export"))
}

/**
 * Developer raw export: exports the ride, reports the outcome in the note and hands the ZIP to
 * shareZip. exporting is reset on every outcome so the button enables again.
 */
private suspend fun RideExporter.exportRawData(
    summary: RideSummary,
    context: Context,
    note: MutableState<String?>,
    exporting: MutableState<Boolean>,
) {
    // Success, failure and the finally block all write to the shared states that exportSection and
    // the user export card read.
    try {
        val result = export(summary.rideId)
        note.value = "Export complete: ${result.file.name}"
        // The note is written before the share sheet opens, so it already names the file when the
        // user returns.
        shareZip(context, result.file)
    } catch (exception: Exception) {
        // Any Exception from export or from opening the share sheet ends here and is shown in the
        // note instead of crashing the screen.
        note.value = "Export failed: ${exception.message}"
    } finally {
        // Runs on every outcome, including cancellation when the detail page leaves composition,
        // so the saved flag is not left true.
        exporting.value = false
    }
}
