package de.pridavio.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import de.pridavio.R
import de.pridavio.coverage.ResearchCoverageData
import de.pridavio.settings.AppExperienceMode
import de.pridavio.ui.components.BackHeader
import de.pridavio.ui.components.InfoSection
import de.pridavio.ui.components.PrimaryAction
import de.pridavio.ui.components.SectionHeader
import de.pridavio.ui.components.SummaryCard
import de.pridavio.ui.theme.AppDimensions

// Research screen: switches between the coverage view, the static sensor check
// and the research overview.
@Composable
private fun ResearchArea(
    staticCheckContent: @Composable () -> Unit,
    experienceMode: AppExperienceMode,
    coverage: ResearchCoverageData?,
    uploadsAllowed: Boolean,
    coverageLoading: Boolean,
    coverageError: String,
    requestedCoverage: Boolean,
    onRequestedCoverageConsumed: () -> Unit,
    onOpenRide: (String) -> Unit
) {
    // Saveable so the chosen sub-view survives configuration changes and state restoration.
    var staticCheckVisible by rememberSaveable { mutableStateOf(false) }
    var coverageVisible by rememberSaveable { mutableStateOf(false) }
    // Keyed on requestedCoverage, so this runs only when the flag changes. Consuming it lets the
    // caller reset it, so a later request fires again instead of being ignored.
    LaunchedEffect(requestedCoverage) {
        if (requestedCoverage) {
            // Clearing the static check ensures the coverage branch wins even if the user had that
            // check open.
            staticCheckVisible = false
            coverageVisible = true
            onRequestedCoverageConsumed()
        }
    }

    when {
        // Coverage is shown only once data exists. While coverage is null, coverageVisible may
        // stay true and the view appears as soon as data arrives, without a second request.
        coverageVisible && coverage != null -> ResearchCoverageScreen(
            coverage = coverage,
            onClose = { coverageVisible = false },
            onOpenRide = onOpenRide
        )
        staticCheckVisible -> Column(Modifier.fillMaxSize()) {
            BackHeader(
                title = stringResource(R.string.research_title),
                backDescription = stringResource(R.string.back_to_research),
                onBack = { staticCheckVisible = false }
            )
            // Weight gives the check content all height left below the header. The column is not
            // scrolled here, so the content handles its own scrolling.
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
            // Opening is ignored while coverage is null, so a tap during loading or after an error
            // never sets a flag that would show an empty view.
            ContributionSummaryCard(
                coverage = coverage,
                loading = coverageLoading,
                error = coverageError,
                uploadAllowed = uploadsAllowed,
                onOpen = { if (coverage != null) coverageVisible = true }
            )
            SummaryCard(stringResource(R.string.static_sensor_check)) {
                Text(
                    if (experienceMode == AppExperienceMode.USER) {
                        stringResource(R.string.static_sensor_check_short)
                    } else {
                        "Run the existing stationary delivery and noise check before recording. Its thresholds and classification logic are unchanged."
                    }
                )
                PrimaryAction(
                    text = stringResource(R.string.open_static_sensor_check),
                    onClick = { staticCheckVisible = true }
                )
            }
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
