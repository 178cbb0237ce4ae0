/*
 * Walks through the introduction one step at a time, using the ordinal of each FirstRunStep entry
 * both for the progress display and for moving forward and back. The current step is kept as a
 * saved name, and profile edits are collected in a local copy, currentProfile. The caller sees
 * that copy only when the vehicle or mounting step is left forward with its part of the profile
 * valid. A forward tap on an incomplete step turns showValidation on and stays put. The back
 * action clears validation and steps back without reporting anything.
 */
package de.pridavio.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import de.pridavio.R
import de.pridavio.profile.RecordingProfile
import de.pridavio.ui.components.InfoSection
import de.pridavio.ui.components.MountingProfileFields
import de.pridavio.ui.components.PrimaryAction
import de.pridavio.ui.components.SecondaryAction
import de.pridavio.ui.components.SectionHeader
import de.pridavio.ui.components.SummaryCard
import de.pridavio.ui.components.VehicleProfileFields
import de.pridavio.ui.components.WarningSection
import de.pridavio.ui.theme.AppDimensions

/**
 * The introduction, one FirstRunStep at a time. The vehicle and mounting steps only go on once their
 * part of the profile is complete, and each hands the edited profile to onProfileChanged; the last
 * step calls onCompleted.
 */
@Composable
fun FirstRunScreen(
    profile: RecordingProfile,
    incompleteProfileDecisionRequired: Boolean,
    onProfileChanged: (RecordingProfile) -> Unit,
    onCompleted: () -> Unit,
) {
    // The title and action labels are chosen by when expressions, so the compiler requires a
    // branch for every entry of this enum.
    val steps = FirstRunStep.entries
    // Saved by name, so the step survives recreation.
    var stepName by rememberSaveable { mutableStateOf(FirstRunStep.RESEARCH.name) }
    // valueOf throws if the saved name matches no entry, so renaming an entry breaks a restored
    // state that still holds the old name.
    val step = FirstRunStep.valueOf(stepName)
    // Keyed on profile, so a profile handed back by the caller replaces the local edits.
    var currentProfile by remember(profile) { mutableStateOf(profile) }
    // Not saveable, so shown errors disappear after recreation; each forward tap sets it again and
    // the back action clears it.
    var showValidation by remember { mutableStateOf(false) }
    // Fixed at the first composition: a complete profile found when the introduction must be
    // confirmed is one from earlier, not one just filled in here.
    val earlierProfileFound = remember { incompleteProfileDecisionRequired && profile.isComplete }

    // The scroll sits inside the insets padding, so content scrolls within the safe area, and the
    // inner padding scrolls along with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppDimensions.screenHorizontalPadding, vertical = AppDimensions.screenVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(AppDimensions.itemSpacing),
    ) {
        // The progress subtitle passes the 1-based position and the total, for example 3 and 5
        // when the step has ordinal 2 and there are five entries.
        SectionHeader(
            stringResource(
                when (step) {
                    FirstRunStep.RESEARCH -> R.string.onboarding_research_title
                    FirstRunStep.DATA -> R.string.onboarding_data_title
                    FirstRunStep.VEHICLE -> R.string.onboarding_vehicle_title
                    FirstRunStep.MOUNTING -> R.string.onboarding_mounting_title
                    FirstRunStep.SAFETY -> R.string.onboarding_safety_title
                },
            ),
            stringResource(R.string.onboarding_progress, step.ordinal + 1, steps.size),
        )
        // Same ratio as the subtitle: ordinal 2 of five entries gives (2 + 1) / 5 = 0.6.
        LinearProgressIndicator(
            progress = { (step.ordinal + 1f) / steps.size },
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.primary,
        )
        when (step) {
            FirstRunStep.RESEARCH -> {
                Text(stringResource(R.string.onboarding_research_goal))
                Text(stringResource(R.string.onboarding_what_app_does))
                Text(stringResource(R.string.onboarding_no_road_quality))
                InfoSection(stringResource(R.string.onboarding_upload_optional))
            }
            FirstRunStep.DATA -> {
                // One Text per resource, shown in list order.
                listOf(
                    R.string.onboarding_data_motion,
                    R.string.onboarding_data_orientation,
                    R.string.onboarding_data_gps,
                    R.string.onboarding_data_context,
                    R.string.onboarding_data_diagnostics,
                ).forEach { Text(stringResource(it)) }
                SummaryCard(stringResource(R.string.onboarding_location_title)) {
                    Text(stringResource(R.string.onboarding_location_privacy))
                    Text(stringResource(R.string.onboarding_no_background))
                    Text(stringResource(R.string.onboarding_recording_lifecycle))
                }
            }
            FirstRunStep.VEHICLE -> {
                Text(stringResource(R.string.onboarding_profile_reason))
                // Shown expanded, and only when a complete profile was already present while the
                // introduction still needed confirming.
                if (earlierProfileFound) {
                    InfoSection(
                        stringResource(R.string.onboarding_profile_saved_note),
                        stringResource(R.string.onboarding_current_state),
                        initiallyExpanded = true,
                    )
                }
                SummaryCard(stringResource(R.string.vehicle)) {
                    // Field edits replace only the local copy; the caller is not told until the
                    // forward action succeeds.
                    VehicleProfileFields(
                        profile = currentProfile,
                        showRequiredValidation = showValidation,
                        onProfileChange = { currentProfile = it },
                    )
                }
                Text(stringResource(R.string.onboarding_profile_note), style = MaterialTheme.typography.bodySmall)
            }
            FirstRunStep.MOUNTING -> {
                Text(stringResource(R.string.onboarding_mounting_explanation))
                SummaryCard(stringResource(R.string.phone_placement)) {
                    // Works on the same local copy as the vehicle step, so vehicle edits stay in
                    // place when this step is changed.
                    MountingProfileFields(
                        profile = currentProfile,
                        showRequiredValidation = showValidation,
                        onProfileChange = { currentProfile = it },
                    )
                }
                Text(stringResource(R.string.onboarding_profile_note), style = MaterialTheme.typography.bodySmall)
            }
            FirstRunStep.SAFETY -> {
                SummaryCard(stringResource(R.string.onboarding_before_during)) {
                    listOf(
                        R.string.onboarding_safety_start,
                        R.string.onboarding_safety_normal,
                        R.string.onboarding_safety_manoeuvres,
                        R.string.onboarding_safety_no_phone,
                        R.string.onboarding_safety_stop,
                        R.string.onboarding_safety_profile,
                    ).forEach { Text(stringResource(it)) }
                }
                WarningSection(stringResource(R.string.onboarding_during_ride))
            }
        }
        // The research step has no action of its own and goes on like the data step; the safety
        // step's action completes the introduction.
        PrimaryAction(
            text = stringResource(
                when (step) {
                    FirstRunStep.RESEARCH, FirstRunStep.DATA -> R.string.onboarding_data_action
                    FirstRunStep.VEHICLE -> R.string.onboarding_vehicle_action
                    FirstRunStep.MOUNTING -> R.string.onboarding_mounting_action
                    FirstRunStep.SAFETY -> R.string.onboarding_safety_action
                },
            ),
            onClick = {
                val validation = currentProfile.validation
                val stepComplete = when (step) {
                    // Only the two profile steps are checked; every other step counts as complete
                    // and always goes on.
                    FirstRunStep.VEHICLE -> validation.vehicleComplete
                    FirstRunStep.MOUNTING -> validation.placementComplete
                    else -> true
                }
                // An incomplete profile step stays and shows its errors.
                showValidation = !stepComplete
                if (stepComplete) {
                    // The caller receives the profile once per successful forward tap on a profile
                    // step, never from the research, data or safety steps.
                    if (step == FirstRunStep.VEHICLE || step == FirstRunStep.MOUNTING) onProfileChanged(currentProfile)
                    // steps[step.ordinal + 1] stays in range only while SAFETY is the last entry,
                    // because that step completes the introduction instead of advancing.
                    if (step == FirstRunStep.SAFETY) onCompleted() else stepName = steps[step.ordinal + 1].name
                }
            },
        )
        // Hiding back on RESEARCH keeps steps[step.ordinal - 1] in range, which relies on RESEARCH
        // being the first entry, as it is also the starting step.
        if (step != FirstRunStep.RESEARCH) {
            SecondaryAction(stringResource(R.string.back)) {
                // Cleared so the earlier step does not open already showing errors.
                showValidation = false
                // Going back does not report the profile, but the local edits stay as long as the
                // caller passes the same profile.
                stepName = steps[step.ordinal - 1].name
            }
        }
    }
}
