/*
 * Builds the form sections for a recording profile's vehicle and mounting details. Each control
 * reads the immutable profile and reports an edit by passing a new profile, made with copy or a
 * with* helper, to onProfileChange, so the caller owns the state and the screen changes only once
 * that profile is passed back. Issues are read from profile.validation, but error text appears
 * only while showRequiredValidation is true. ProfileChoiceGroup lays out every chip list in rows
 * of two, and the two text fields use keepProfileFieldVisible so they stay in view above the
 * keyboard.
 */
package de.pridavio.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import de.pridavio.R
import de.pridavio.profile.MountPosition
import de.pridavio.profile.MountingType
import de.pridavio.profile.RecordingProfile
import de.pridavio.profile.RecordingProfileIssue
import de.pridavio.profile.VehicleType
import de.pridavio.profile.VibrationDamper
import de.pridavio.profile.testerMountPositions
import de.pridavio.profile.testerMountingTypes
import de.pridavio.profile.testerVehicleTypes
import de.pridavio.profile.withMountingType
import de.pridavio.profile.withVehicleType

@Composable
fun VehicleProfileFields(
    profile: RecordingProfile,
    showRequiredValidation: Boolean,
    onProfileChange: (RecordingProfile) -> Unit
) {
    val issues = profile.validation.issues
    // Remembered so the same requester lives across recompositions; it is attached to the model
    // field and called from the manufacturer field's Next action, which moves focus down one
    // field.
    val modelFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current

    ProfileChoiceGroup(
        values = testerVehicleTypes,
        selected = profile.vehicleType,
        label = { stringResource(it.displayNameRes) },
        onSelected = { onProfileChange(profile.withVehicleType(it)) }
    )
    // Issues are always computed, but errors are shown only once showRequiredValidation is set.
    if (showRequiredValidation && RecordingProfileIssue.VEHICLE_TYPE in issues) {
        ProfileFieldError(stringResource(R.string.profile_error_vehicle_type))
    }

    val manufacturerError = showRequiredValidation && RecordingProfileIssue.MANUFACTURER in issues
    // Typing builds a new profile with copy and hands it up; the shown text changes only after the
    // caller passes back the updated profile.
    OutlinedTextField(
        value = profile.motorcycleManufacturer,
        onValueChange = { onProfileChange(profile.copy(motorcycleManufacturer = it)) },
        modifier = Modifier.fillMaxWidth().keepProfileFieldVisible(),
        label = { Text(stringResource(R.string.profile_manufacturer)) },
        supportingText = if (manufacturerError) {
            { Text(stringResource(R.string.profile_manufacturer_error)) }
        } else {
            // With null, no supporting text is shown under the field while it has no error.
            null
        },
        isError = manufacturerError,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = { modelFocus.requestFocus() }),
        singleLine = true
    )

    val modelError = showRequiredValidation && RecordingProfileIssue.MODEL in issues
    OutlinedTextField(
        value = profile.motorcycleModel,
        onValueChange = { onProfileChange(profile.copy(motorcycleModel = it)) },
        modifier = Modifier.fillMaxWidth().focusRequester(modelFocus).keepProfileFieldVisible(),
        label = { Text(stringResource(R.string.profile_model)) },
        supportingText = if (modelError) {
            { Text(stringResource(R.string.profile_model_error)) }
        } else {
            null
        },
        isError = modelError,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = {
            keyboard?.hide()
            focusManager.clearFocus()
        }),
        singleLine = true
    )
}

@Composable
fun MountingProfileFields(
    profile: RecordingProfile,
    showRequiredValidation: Boolean,
    onProfileChange: (RecordingProfile) -> Unit
) {
    val issues = profile.validation.issues
    // The options are the tester types for the chosen vehicle plus the current choice, unless it
    // is UNKNOWN, with duplicates removed. If the tester list is [A, B] and the profile holds C,
    // the chips are [A, B, C], so a stored choice from outside the list still shows as selected.
    // If the profile holds A, distinct keeps [A, B].
    val mountingTypes = (testerMountingTypes(profile.vehicleType) +
        listOfNotNull(profile.mountingType.takeIf { it != MountingType.UNKNOWN })).distinct()
    ProfileChoiceGroup(
        values = mountingTypes,
        selected = profile.mountingType,
        label = { stringResource(it.displayNameRes) },
        onSelected = { onProfileChange(profile.withMountingType(it)) }
    )
    if (showRequiredValidation && RecordingProfileIssue.MOUNTING_TYPE in issues) {
        ProfileFieldError(stringResource(R.string.profile_error_mounting_type))
    }

    // A pocket mount has no position to choose, so a note replaces the position chips.
    if (profile.mountingType == MountingType.POCKET) {
        Text(
            text = stringResource(R.string.profile_pocket_position_automatic),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    } else {
        // Built the same way as mountingTypes: tester positions for the mounting type plus the
        // current position unless it is UNKNOWN.
        val positions = (testerMountPositions(profile.mountingType) +
            listOfNotNull(profile.mountPosition.takeIf { it != MountPosition.UNKNOWN })).distinct()
        ProfileChoiceGroup(
            title = stringResource(R.string.position),
            values = positions,
            selected = profile.mountPosition,
            label = { stringResource(it.displayNameRes) },
            onSelected = { onProfileChange(profile.copy(mountPosition = it)) }
        )
    }
    // This check sits outside the pocket branch, so a position issue is shown even when the chips
    // are hidden.
    if (showRequiredValidation && RecordingProfileIssue.MOUNT_POSITION in issues) {
        ProfileFieldError(stringResource(R.string.profile_error_mount_position))
    }
    if (showRequiredValidation && RecordingProfileIssue.INCONSISTENT_MOUNTING in issues) {
        ProfileFieldError(stringResource(R.string.profile_error_mounting_inconsistent))
    }

    // All damper entries are offered, with no filter by vehicle or mounting.
    ProfileChoiceGroup(
        title = stringResource(R.string.vibration_damper),
        values = VibrationDamper.entries,
        selected = profile.vibrationDamper,
        label = { stringResource(it.displayNameRes) },
        onSelected = { onProfileChange(profile.copy(vibrationDamper = it)) }
    )
    Text(
        text = stringResource(R.string.profile_damper_unknown_allowed),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
private fun ProfileFieldError(message: String) {
    // Shared by every section so required-field errors use the theme's error color and small text.
    Text(
        text = message,
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
private fun <T> ProfileChoiceGroup(
    title: String? = null,
    values: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    onSelected: (T) -> Unit
) {
    title?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Values are split into rows of two; five values give rows of 2, 2 and 1.
        values.chunked(2).forEach { rowValues ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A chip is marked selected by equality with selected, so if selected is not in
                // values, no chip is highlighted. Each chip takes weight 1 and gets an equal share
                // of the row.
                rowValues.forEach { value ->
                    CockpitSelectionChip(
                        selected = value == selected,
                        onClick = { onSelected(value) },
                        label = { Text(label(value)) },
                        modifier = Modifier.weight(1f)
                    )
                }
                // The spacer takes the empty second slot, so a lone chip in the last row keeps
                // half the width instead of filling the row.
                if (rowValues.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

// Scrolls the focused field into view again whenever the keyboard height changes.
@Composable
private fun Modifier.keepProfileFieldVisible(): Modifier {
    // Each field using this modifier gets its own requester and focus flag, held by remember at
    // that call site.
    val requester = remember { BringIntoViewRequester() }
    val focused = remember { mutableStateOf(false) }
    val keyboardBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // Keying on the focus flag as well means that gaining focus while the keyboard is already open
    // also scrolls the field; an unfocused field never asks to be brought into view.
    LaunchedEffect(focused.value, keyboardBottom) {
        if (focused.value) requester.bringIntoView()
    }
    // The requester must be attached to this same element so that bringIntoView scrolls to it, and
    // onFocusChanged keeps the flag that the effect reads up to date.
    return this
        .bringIntoViewRequester(requester)
        .onFocusChanged { focused.value = it.isFocused }
}
