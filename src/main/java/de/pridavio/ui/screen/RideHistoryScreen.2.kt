package de.pridavio.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.pridavio.R
import de.pridavio.coverage.ResearchCoverageData
import de.pridavio.export.RideExporter
import de.pridavio.history.RideHistorySource
import de.pridavio.overlay.ResearchOverlayStore
import de.pridavio.profile.RecordingProfile
import de.pridavio.route.RideRoutePreviewSource
import de.pridavio.route.RideRouteSource
import de.pridavio.settings.AppExperienceMode
import de.pridavio.ui.presentation.uploadContributionVisible
import de.pridavio.upload.ResearchSharingUiState

// The bottom navigation bar and the content shown under it for each top-level tab.
// The selected tab is stored by its destination name.
@Composable
private fun RoadSurfaceAppBottomBar(
    destination: TopLevelDestination,
    selectedTabState: MutableState<String>
) {
    NavigationBar(
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp
    ) {
        // Enum declaration order sets the order of the bar items.
        TopLevelDestination.entries.forEach { item ->
            val label = stringResource(item.labelRes)
            // The highlight follows the destination parameter, not selectedTabState directly. A
            // click only writes the name, and the caller maps it back to a destination.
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
 * Shows one area per destination. HOME delegates to tabsContent, whose three callbacks are passed
 * in this order: ride, profile, research.
 */
@Composable
private fun RoadSurfaceAppContent(
    destination: TopLevelDestination,
    tabsContent: @Composable (
        onRideClick: (String) -> Unit,
        onProfileClick: () -> Unit,
        onResearchClick: () -> Unit
    ) -> Unit,
    selectedRideIdState: MutableState<String?>,
    selectedTabState: MutableState<String>,
    researchPanelOpenState: MutableState<Boolean>,
    rideHistorySource: RideHistorySource,
    rideExporter: RideExporter,
    rideRouteSource: RideRouteSource,
    ridePreviewSource: RideRoutePreviewSource,
    researchOverlayStore: ResearchOverlayStore,
    appExperienceMode: AppExperienceMode,
    researchSharingState: ResearchSharingUiState,
    currentUserId: String,
    researchMapContent: @Composable () -> Unit,
    researchMapCoverage: ResearchCoverageData,
    isDebugBuild: Boolean,
    debugCoverageFilter: String,
    recordingProfile: RecordingProfile,
    onRecordingProfileChanged: (RecordingProfile) -> Unit,
    onRecordingProfileSaved: (String) -> Unit,
    isSessionRecording: Boolean,
    onResearchSharingAction: (ResearchSharingAction) -> Unit,
    onLoginClick: () -> Unit,
    onReplayOnboardingClick: () -> Unit,
    onAuthLogoutClick: () -> Unit,
    onValidationBundleClick: () -> Unit,
    onManualUploadClick: () -> Unit,
    innerPadding: PaddingValues
) {
    // innerPadding keeps the content out of the space the surrounding layout reserves.
    Box(modifier = Modifier
        .fillMaxSize()
        .padding(innerPadding)) {
        // This `when` covers every enum entry. Adding a TopLevelDestination needs a branch here
        // and an icon in the bottom bar.
        when (destination) {
            TopLevelDestination.HOME -> tabsContent(
                { rideId ->
                    selectedRideIdState.value = rideId
                    // This literal must equal TopLevelDestination.RIDES.name, because the selected
                    // tab is stored by enum name (see the bar's onClick). Renaming an enum entry
                    // without updating these strings leaves the tab unchanged.
                    selectedTabState.value = "RIDES"
                },
                { selectedTabState.value = "PROFILE" },
                {
                    // The panel flag is set along with the tab switch so the research tab opens
                    // with its panel shown. It stays true until ResearchArea calls
                    // onResearchPanelClosed.
                    researchPanelOpenState.value = true
                    selectedTabState.value = "RESEARCH"
                }
            )
            // selectedRideId is written before the tab switches to RIDES, so the chosen ride is
            // already set when this area first composes. Dismissing it resets the id to null.
            // Closing rides only returns to HOME and leaves the id as it is.
            TopLevelDestination.RIDES -> RideHistoryArea(
                rideHistorySource = rideHistorySource,
                rideExporter = rideExporter,
                rideRouteSource = rideRouteSource,
                ridePreviewSource = ridePreviewSource,
                researchOverlayStore = researchOverlayStore,
                appExperienceMode = appExperienceMode,
                uploads = researchSharingState.uploads,
                currentUserId = currentUserId,
                selectedRideId = selectedRideIdState.value,
                onRideDismissed = { selectedRideIdState.value = null },
                onRidesClosed = { selectedTabState.value = "HOME" }
            )
            // Choosing a ride here takes the same path as the home callback: set the ride id, then
            // switch to RIDES. The research panel flag is left unchanged.
            TopLevelDestination.RESEARCH -> ResearchArea(
                researchMapContent = researchMapContent,
                appExperienceMode = appExperienceMode,
                researchMapCoverage = researchMapCoverage,
                consentVisible = uploadContributionVisible(researchSharingState.consent),
                isDebugBuild = isDebugBuild,
                debugCoverageFilter = debugCoverageFilter,
                isResearchPanelOpen = researchPanelOpenState.value,
                onResearchPanelClosed = { researchPanelOpenState.value = false },
                onRideSelected = { rideId ->
                    selectedRideIdState.value = rideId
                    selectedTabState.value = "RIDES"
                }
            )
            TopLevelDestination.PROFILE -> RecordingProfileScreen(
                profile = recordingProfile,
                onProfileChanged = onRecordingProfileChanged,
                appExperienceMode = appExperienceMode,
                onProfileSaved = onRecordingProfileSaved,
                isSessionRecording = isSessionRecording,
                currentUserId = currentUserId,
                researchSharingState = researchSharingState,
                onResearchSharingAction = onResearchSharingAction,
                onLoginClick = onLoginClick,
                onReplayOnboardingClick = onReplayOnboardingClick,
                onAuthLogoutClick = onAuthLogoutClick,
                onValidationBundleClick = onValidationBundleClick,
                onManualUploadClick = onManualUploadClick
            )
        }
    }
}
