package de.pridavio.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import de.pridavio.R
import de.pridavio.coverage.ResearchProcessingStatus
import de.pridavio.coverage.ResearchProcessingStatusMapper
import de.pridavio.data.local.entity.ResearchUploadEntity
import de.pridavio.export.RideExporter
import de.pridavio.feedback.RideFeedbackContext
import de.pridavio.history.RideDetails
import de.pridavio.overlay.ResearchOverlayStore
import de.pridavio.route.RideRoutePreview
import de.pridavio.route.RideRoutePreviewSource
import de.pridavio.settings.AppExperienceMode
import de.pridavio.ui.components.BackHeader
import de.pridavio.ui.components.CockpitOutlinedButton
import de.pridavio.ui.components.LoadingState
import de.pridavio.ui.components.MetricRow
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
import de.pridavio.ui.theme.AppDimensions

/*
 * Ride detail page: header, summary cards, route card, feedback dialog and,
 * for developer modes, the technical details. Shows a loading state while
 * the details are not yet available.
 */
@Composable
private fun RideDetailScreen(details: RideDetails?, rideExporter: RideExporter, routePreviewSource: RideRoutePreviewSource, overlayStore: ResearchOverlayStore, uploads: List<ResearchUploadEntity>, appVersion: String, onResearchMap: () -> Unit, experienceMode: AppExperienceMode, onBack: () -> Unit) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // Saveable, so the expanded technical section survives configuration changes.
    var technicalDetailsExpanded by rememberSaveable { mutableStateOf(false) }
    // Export state is saveable and shared by the user export card and the developer raw export
    // card. It survives rotation and carries over when the mode changes.
    var exportSaved by rememberSaveable { mutableStateOf(false) }
    var exportMessage by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, not saveable: after a configuration change the preview is loaded again. The
    // separate loaded flag tells "not loaded yet" apart from "loaded, no preview".
    var routePreview by remember { mutableStateOf<RideRoutePreview?>(null) }
    var routePreviewLoaded by remember { mutableStateOf(false) }
    var feedbackDialogOpen by rememberSaveable { mutableStateOf(false) }
    // The dialog sits outside the Column so it is drawn over the page. It is skipped while details
    // are null, even if the saved open flag is still true, and reappears once details arrive.
    if (feedbackDialogOpen && details != null) {
        val status = ResearchProcessingStatusMapper.forRide(details.summary.rideId, uploads)
        FeedbackDialog(
            appVersion = appVersion,
            deviceModel = details.summary.deviceModel,
            context = RideFeedbackContext(
                rideId = details.summary.rideId,
                safeErrorCode = details.summary.status,
                processingLabel = stringResource(status.labelRes),
                recordingQualityLabel = UserStatusMapper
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
        // The header stays visible while loading. Returning from the Column lambda keeps
        // everything below from running with null details, so the code after it can read details
        // without null checks.
        if (details == null) {
            LoadingState(stringResource(R.string.loading_ride_details))
            return@Column
        }

        val summary = details.summary
        val researchStatus = ResearchProcessingStatusMapper.forRide(summary.rideId, uploads)
        // Keyed on the ride id, so the preview loads again only when the ride changes. Resetting
        // the loaded flag first stops the previous ride's preview from being shown as this ride's
        // final result.
        LaunchedEffect(summary.rideId) {
            routePreviewLoaded = false
            // Any failure from the source becomes a null preview. The loaded flag is still set, so
            // the headline and route card stop waiting and treat the route as absent.
            routePreview = runCatching { routePreviewSource.load(summary.rideId) }.getOrNull()
            routePreviewLoaded = true
        }
        // Remembered per ride id so recomposition does not create a new flow each time. Until the
        // first emission the list is empty, which reads as "no overlay" in the research card.
        val overlayEntries by remember(summary.rideId) {
            overlayStore.observeForRide(summary.rideId)
        }.collectAsState(initial = emptyList())
        val headline = rideHeadline(routePreviewLoaded, routePreview?.recordedGpsPathDistanceMeters)
        SummaryCard(
            title = if (experienceMode == AppExperienceMode.USER) stringResource(R.string.ride_summary) else "Capture overview",
        ) {
            summaryOverviewContent(
                mode = experienceMode,
                summary = summary,
                headline = headline,
                details = details,
                researchStatus = researchStatus,
                routePreview = routePreview,
            )
        }
        if (experienceMode == AppExperienceMode.USER) {
            SummaryCard(stringResource(R.string.processing_card_title)) {
                StatusBadge(stringResource(researchStatus.labelRes))
                Text(stringResource(researchStatus.explanationRes))
                if (researchStatus == ResearchProcessingStatus.PROBLEM) {
                    // Only uploads whose source entity is this ride count. Null error codes are
                    // dropped, and duplicate codes are removed before mapping.
                    val safeReasons = uploads
                        .asSequence()
                        .filter { upload -> upload.sourceEntityId == summary.rideId }
                        .mapNotNull { upload -> upload.lastErrorCode }
                        .distinct()
                        .toList()
                    // When the status is a problem but no upload carries an error code, a generic
                    // line is shown instead of an empty card.
                    if (safeReasons.isEmpty()) {
                        Text(stringResource(R.string.technical_reason_unavailable), style = MaterialTheme.typography.bodySmall)
                    } else {
                        // A second distinct is needed because different error codes can map to the
                        // same reason text. For example, two codes sharing one message show as a
                        // single line.
                        safeReasons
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
                    label = stringResource(R.string.feedback_open),
                    onClick = { feedbackDialogOpen = true },
                )
                Text(
                    stringResource(R.string.feedback_privacy_note),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // This section depends only on developerDetailsVisible and is independent of the USER/else
        // branch below.
        if (developerDetailsVisible(experienceMode)) {
            SectionHeader("Research summary")
            SummaryCard("Capture research usability") {
                MetricRow("Sensor samples", formatCount(summary.sensorSampleCount))
                MetricRow("Location samples", formatCount(summary.locationSampleCount))
                MetricRow("Feature windows", "Unavailable on Android")
                MetricRow("Frequency windows", "Unavailable on Android")
                val diagnostics = details.diagnostics
                if (diagnostics == null) {
                    Text("Unavailable for this ride. No result is inferred for older data.")
                } else {
                    StatusBadge(diagnostics.measurementQuality)
                    Text("This describes capture usability for research; it is not road quality.")
                    // Reason codes are stored comma-separated. Blank pieces are dropped, so an
                    // empty field or a trailing comma adds no bullet. "A_B" is shown as "a b".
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
            routeCardContent(
                mode = experienceMode,
                summary = summary,
                onResearchMap = onResearchMap,
                routePreviewLoaded = routePreviewLoaded,
                routePreview = routePreview,
            )
        }

        if (experienceMode == AppExperienceMode.USER) {
            SectionHeader(stringResource(R.string.research_section))
            SummaryCard(stringResource(R.string.sensor_activity_research)) {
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
                // Null diagnostics are passed on as null, so the mapper decides what older rides
                // without diagnostics display.
                val availability = UserStatusMapper.measurementQuality(details.diagnostics?.measurementQuality)
                StatusBadge(availability.localizedLabel(), availability.tone)
                Text(availability.localizedExplanation())
                // This is the same comma-separated parsing as the developer view, but each code
                // goes through the user-facing label mapping. Null diagnostics show no bullets.
                details.diagnostics?.measurementQualityReasonCodes?.split(',')?.filter(String::isNotBlank)?.forEach { reason ->
                    Text("• ${UserStatusMapper.qualityReason(reason).localizedLabel()}")
                }
                Text(
                    stringResource(R.string.recording_quality_boundary_short),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            SummaryCard(stringResource(R.string.raw_export_title)) {
                exportCardContent(
                    summary = summary,
                    exportSaved = exportSaved,
                    onExportSavedChange = { exportSaved = it },
                    scope = scope,
                    exporter = rideExporter,
                    exportMessage = exportMessage,
                    onExportMessageChange = { exportMessage = it },
                    resources = resources,
                    context = context,
                )
            }
        } else {
            SectionHeader("Capture quality")
            SummaryCard("Sensor continuity") {
                MetricRow("Location coverage", "${formatCount(summary.locationSampleCount)} recorded fixes")
                // With no sensor type counts, the loop below draws nothing, so this line is the
                // only hint shown.
                if (details.sensorTypeCounts.isEmpty()) Text("No sensor samples stored.")
                details.sensorTypeCounts.forEach { count ->
                    MetricRow(sensorDisplayName(count.sensorType), "${formatCount(count.sampleCount)} samples")
                }
                details.diagnostics?.let { diagnostics ->
                    MetricRow("Writer queue maximum", "${diagnostics.maxQueueDepth} / ${diagnostics.queueCapacity}")
                    MetricRow("Written batches", "${diagnostics.sensorBatchesWritten} sensor / ${diagnostics.locationBatchesWritten} location")
                    diagnostics.writerErrorType?.let { failure ->
                        WarningSection("Writer error: $failure")
                    }
                }
            }
            SectionHeader("Technical details", subtitle = "Expanded only when needed")
            CockpitOutlinedButton(
                onClick = { technicalDetailsExpanded = !technicalDetailsExpanded },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (technicalDetailsExpanded) "Hide technical details" else "Show technical details")
            }
            // Technical cards and the raw export are composed only while expanded, so collapsing
            // removes them from composition.
            if (technicalDetailsExpanded) {
                TechnicalDetailCards(details)
                SummaryCard("Raw data export") {
                    rawDataExportContent(
                        summary = summary,
                        exportSaved = exportSaved,
                        onExportSavedChange = { exportSaved = it },
                        exportMessage = exportMessage,
                        onExportMessageChange = { exportMessage = it },
                        scope = scope,
                        exporter = rideExporter,
                        context = context,
                    )
                }
            }
        }
    }
}
