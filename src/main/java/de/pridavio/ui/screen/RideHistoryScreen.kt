package de.pridavio.ui.screen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import de.pridavio.coverage.ResearchCoverageData
import de.pridavio.export.RideExporter
import de.pridavio.history.RideHistorySource
import de.pridavio.overlay.ResearchOverlayStore
import de.pridavio.profile.RecordingProfile
import de.pridavio.route.RideRoutePreviewSource
import de.pridavio.route.RideRouteSource
import de.pridavio.settings.AppExperienceMode
import de.pridavio.upload.ResearchSharingUiState

const val STATIC_CHECK_ACTION = "OPEN STATIC SENSOR CHECK"

const val RESEARCH_MAP_ACTION = "VIEW RESEARCH MAP"

val RIDE_DETAIL_SECTION_TITLES = listOf(
    "Research summary",
    "Route",
    "Capture quality",
    "Technical details",
)

/**
 * The comparison is exact and case-sensitive, so any status other than "RECORDING", including an
 * empty string, enables the map.
 */
fun researchMapEnabled(rideStatus: String): Boolean = rideStatus != "RECORDING"

/**
 * Only null becomes "Unavailable", while an empty string is shown unchanged.
 */
fun measurementQualityDisplay(value: String?): String = value ?: "Unavailable"

/**
 * Every mode other than DEVELOPER hides the developer details.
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
    rideContent: @Composable (onOpenDestination: (String) -> Unit, onOpenRecorder: () -> Unit, onOpenStaticCheck: () -> Unit) -> Unit,
) {
    // The destination is kept as its name string so rememberSaveable can restore it after activity
    // recreation.
    var destinationName by rememberSaveable { mutableStateOf("HOME") }
    // Null means no ride detail is open, and it is the starting state.
    var rideDetailPath by rememberSaveable { mutableStateOf<String?>(null) }
    var recorderOpen by rememberSaveable { mutableStateOf(false) }
    // valueOf throws IllegalArgumentException for any string that is not a TopLevelDestination
    // constant name, so every value written to destinationName, including the "HOME" default, must
    // match a constant exactly.
    val currentDestination = TopLevelDestination.valueOf(destinationName)
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        bottomBar = {
            appContent(currentDestination, { destinationName = it })
        },
    ) { padding ->
        scaffoldContent(currentDestination, rideContent, rideDetailPath, { destinationName = it }, { rideDetailPath = it }, { recorderOpen = it }, historySource, rideExporter, routeSource, routePreviewSource, overlayStore, experienceMode, researchSharing, appVersion, staticCheckContent, researchCoverage, researchCoverageLoading, researchCoverageError, recordingProfile, onSaveProfile, onExperienceModeChange, recordingActive, onResearchUploadsEnabled, onEnroll, onUploadExisting, onFutureOnly, onOpenResearchIntroduction, onDeleteUploadedData, padding)
    }
}
