/*
 * Renders the profile and settings screen as one scrolling column. The column holds the vehicle
 * and mounting profile editor, the research upload consent and queue summary, and app sections for
 * language, crash reports, feedback, developer mode and data information. Profile edits stay in a
 * local draft seeded from the profile parameter, and the draft reaches onSave only when it is
 * complete. Every other action is passed to the caller's callbacks. The latest crash report is
 * loaded once on the IO dispatcher and shared with the delete helper through state holders. A
 * feedback dialog sits above the column while its flag is set.
 */
package de.pridavio.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import de.pridavio.R
import de.pridavio.crash.CrashReport
import de.pridavio.crash.CrashReportStore
import de.pridavio.profile.RecordingProfile
import de.pridavio.settings.AppExperienceMode
import de.pridavio.ui.components.InfoSection
import de.pridavio.ui.components.LanguageSelector
import de.pridavio.ui.components.MountingProfileFields
import de.pridavio.ui.components.PrimaryAction
import de.pridavio.ui.components.SecondaryAction
import de.pridavio.ui.components.SectionHeader
import de.pridavio.ui.components.StatusBadge
import de.pridavio.ui.components.SummaryCard
import de.pridavio.ui.components.VehicleProfileFields
import de.pridavio.ui.theme.AppDimensions
import de.pridavio.upload.HistoricalUploadDecision
import de.pridavio.upload.ResearchSharingUiState
import de.pridavio.upload.ResearchUploadConsentDecision

import java.io.File
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Most parameters have defaults, so a caller can show the profile editor with only profile and
 * onSave. All research, mode and deletion actions do nothing until the caller supplies the
 * matching lambdas.
 */
@Composable
fun RecordingProfileScreen(
  profile: RecordingProfile,
  onSave: (RecordingProfile) -> Unit,
  experienceMode: AppExperienceMode = AppExperienceMode.USER,
  onExperienceModeChange: (AppExperienceMode) -> Unit = {},
  recordingActive: Boolean = false,
  appVersion: String = stringResource(R.string.unknown),
  researchSharing: ResearchSharingUiState = ResearchSharingUiState(),
  onResearchUploadsEnabled: (Boolean) -> Unit = {},
  onEnroll: () -> Unit = {},
  onUploadExisting: () -> Unit = {},
  onFutureOnly: () -> Unit = {},
  onOpenResearchIntroduction: () -> Unit = {},
  onDeleteUploadedData: () -> Unit = {},
) {
  // Keyed on profile, so when the caller passes a different profile the draft is replaced and any
  // unsaved edits are dropped.
  var currentProfile by remember(profile) { mutableStateOf(profile) }
  // Set only by a successful save and cleared by every field edit, so the confirmation text never
  // refers to a draft that differs from what was saved.
  var saveCompleted by remember { mutableStateOf(false) }
  // Starts false so required-field errors stay hidden until the first save attempt. After that it
  // stays true for the life of this composition.
  var showValidation by remember { mutableStateOf(false) }
  var showFeedback by remember { mutableStateOf(false) }
  val context = LocalContext.current
  val configuration = LocalConfiguration.current
  // The first locale in the configuration list is the one used below to format crash timestamps.
  val locale = configuration.locales[0]
  // Reports are read from a crash-reports folder in the app's internal files directory. The store
  // is rebuilt only if the context changes.
  val crashStore = remember(context) { CrashReportStore(File(context.filesDir, "crash-reports")) }
  val scope = rememberCoroutineScope()
  // Kept as a raw MutableState, besides the delegate below, so the holder itself can be passed to
  // deleteAllCrashesAndReload, which runs in a coroutine outside composition.
  val latestCrashState = remember { mutableStateOf<CrashReport?>(null) }
  var latestCrash by latestCrashState
  var feedbackCrashReport by remember { mutableStateOf<String?>(null) }
  // Same pattern as latestCrashState: the helper writes the failure flag through this holder, and
  // the delegate lets composition read it.
  val deleteCrashFailedState = remember { mutableStateOf(false) }
  val deleteCrashFailed by deleteCrashFailedState
  // The read happens once per crashStore and off the main thread. Until it finishes, latestCrash
  // stays null and the crash card is not shown.
  LaunchedEffect(crashStore) { latestCrash = withContext(Dispatchers.IO) { loadLatestCrash(crashStore) } }

  // feedbackCrashReport decides whether crash text is attached to the dialog. Dismissing resets
  // both the flag and the attachment.
  if (showFeedback) {
    FeedbackDialog(
      appVersion = appVersion,
      deviceModel = profile.deviceModel,
      crashReport = feedbackCrashReport,
      onDismiss = {
        showFeedback = false
        feedbackCrashReport = null
      },
    )
  }

  // Padding is applied after verticalScroll, so it pads the scrolled content. imePadding keeps
  // that content clear of the on-screen keyboard.
  Column(
    Modifier
      .fillMaxSize()
      .imePadding()
      .verticalScroll(rememberScrollState())
      .padding(
        horizontal = AppDimensions.screenHorizontalPadding,
        vertical = AppDimensions.screenVerticalPadding,
      ),
    verticalArrangement = Arrangement.spacedBy(AppDimensions.itemSpacing),
    horizontalAlignment = Alignment.Start,
  ) {
    SectionHeader(
      title = stringResource(R.string.profile_title),
      subtitle = stringResource(R.string.profile_subtitle),
    )

    SummaryCard(stringResource(R.string.vehicle), null) {
      VehicleProfileFields(
        profile = currentProfile,
        showRequiredValidation = showValidation,
        onProfileChange = { currentProfile = it; saveCompleted = false },
      )
    }

    SummaryCard(stringResource(R.string.phone_placement), null) {
      MountingProfileFields(
        profile = currentProfile,
        showRequiredValidation = showValidation,
        onProfileChange = { currentProfile = it; saveCompleted = false },
      )
    }

    // showValidation is set before the completeness check, so a failed save reveals the field
    // errors. onSave only ever receives a profile whose isComplete is true.
    PrimaryAction(
      text = stringResource(R.string.save_profile),
      onClick = {
        showValidation = true
        if (currentProfile.isComplete) {
          onSave(currentProfile)
          saveCompleted = true
        }
      },
    )

    if (saveCompleted) {
      Text(stringResource(R.string.profile_saved), color = MaterialTheme.colorScheme.primary)
    }
    // Shown only after a save attempt, and only while the draft reports isIncomplete.
    if (showValidation && currentProfile.isIncomplete) {
      InfoSection(stringResource(R.string.profile_incomplete_explanation), stringResource(R.string.profile_incomplete))
    }

    // ── Research / opt-in section ──
    SectionHeader(
      title = stringResource(R.string.research_data_sharing),
      subtitle = stringResource(R.string.research_data_sharing_subtitle),
    )

    SummaryCard(stringResource(R.string.research_uploads), null) {
      // Used as an expression, this when must cover every consent decision, so a new decision
      // constant will not compile until it gets a label here.
      val consentLabelRes = when (researchSharing.consent.decision) {
        ResearchUploadConsentDecision.GRANTED -> R.string.upload_consent_status_granted
        ResearchUploadConsentDecision.DECLINED -> R.string.upload_consent_status_declined
        ResearchUploadConsentDecision.NOT_ASKED -> R.string.upload_consent_status_not_asked
      }
      StatusBadge(stringResource(consentLabelRes))
      Text(stringResource(R.string.upload_consent_summary))
      Text(stringResource(R.string.upload_consent_route_warning), style = MaterialTheme.typography.bodySmall)
      Text(stringResource(if (researchSharing.enrolled) R.string.installation_enrolled else R.string.no_enrollment))
      // The count is passed twice: once to pick the plural form and once as the format argument.
      // For example, queuedCount 1 selects the singular text and fills in 1.
      Text(pluralStringResource(R.plurals.uploads_waiting, researchSharing.queuedCount, researchSharing.queuedCount))
      Text(pluralStringResource(R.plurals.uploads_pending_validation, researchSharing.pendingValidationCount, researchSharing.pendingValidationCount))
      Text(pluralStringResource(R.plurals.uploads_validated, researchSharing.validatedCount, researchSharing.validatedCount))
      // Rejected and failed lines appear only when their count is above zero, in the error colour.
      // The three counts above are always shown, zero included.
      if (researchSharing.rejectedCount > 0) {
        Text(pluralStringResource(R.plurals.uploads_rejected, researchSharing.rejectedCount, researchSharing.rejectedCount), color = MaterialTheme.colorScheme.error)
      }
      if (researchSharing.failedCount > 0) {
        Text(pluralStringResource(R.plurals.uploads_failed, researchSharing.failedCount, researchSharing.failedCount), color = MaterialTheme.colorScheme.error)
      }
      // Allow is offered for NOT_ASKED and DECLINED but is disabled while deletion.open is true.
      // Decline appears only for NOT_ASKED. Revoke, the only button for GRANTED, is never
      // disabled.
      when (researchSharing.consent.decision) {
        ResearchUploadConsentDecision.NOT_ASKED -> {
          SecondaryAction(
            text = stringResource(R.string.upload_consent_allow),
            enabled = !researchSharing.deletion.open,
            onClick = { onResearchUploadsEnabled(true) },
          )
          SecondaryAction(
            text = stringResource(R.string.upload_consent_decline),
            onClick = { onResearchUploadsEnabled(false) },
          )
          Text(stringResource(R.string.upload_consent_local_use_profile), style = MaterialTheme.typography.bodySmall)
        }
        ResearchUploadConsentDecision.DECLINED -> {
          SecondaryAction(
            text = stringResource(R.string.upload_consent_allow),
            enabled = !researchSharing.deletion.open,
            onClick = { onResearchUploadsEnabled(true) },
          )
          Text(stringResource(R.string.upload_consent_local_use_profile), style = MaterialTheme.typography.bodySmall)
        }
        ResearchUploadConsentDecision.GRANTED -> {
          SecondaryAction(
            text = stringResource(R.string.upload_consent_revoke),
            onClick = { onResearchUploadsEnabled(false) },
          )
          Text(stringResource(R.string.upload_disable_note), style = MaterialTheme.typography.bodySmall)
        }
      }
      // Registration retry appears only when uploads are enabled but the installation is not
      // enrolled. The button stays disabled, with an error line, until a backend is configured.
      if (researchSharing.enabled && !researchSharing.enrolled) {
        Text(stringResource(R.string.tester_registration_explanation))
        PrimaryAction(
          text = stringResource(R.string.retry_registration),
          enabled = researchSharing.backendConfigured,
          onClick = onEnroll,
        )
        if (!researchSharing.backendConfigured) {
          Text(stringResource(R.string.backend_not_configured), color = MaterialTheme.colorScheme.error)
        }
      }
      // The enrollment message is shown whenever it is non-null, whatever the enrollment state.
      researchSharing.enrollmentMessage?.let { message -> Text(message) }
      // The section gets the whole sharing state. Its request action is onDeleteUploadedData,
      // passed through unchanged.
      ResearchDataDeletionSection(
        sharing = researchSharing,
        onRequest = onDeleteUploadedData,
      )
    }

    // Historical upload prompt
    if (researchSharing.enabled && researchSharing.enrolled &&
      researchSharing.historicalDecision == HistoricalUploadDecision.UNDECIDED &&
      researchSharing.existingArtifactCount > 0
    ) {
      // Reached only when uploads are enabled, the installation is enrolled, no historical
      // decision has been made and at least one existing artifact exists. Any other
      // historicalDecision hides the card.
      SummaryCard(stringResource(R.string.upload_existing_title), null) {
        Text(pluralStringResource(R.plurals.upload_existing_count, researchSharing.existingArtifactCount, researchSharing.existingArtifactCount))
        PrimaryAction(text = stringResource(R.string.upload_existing), onClick = onUploadExisting)
        SecondaryAction(text = stringResource(R.string.future_only), onClick = onFutureOnly)
      }
    }

    // Queue diagnostics are composed only in developer mode.
    if (experienceMode == AppExperienceMode.DEVELOPER) {
      DeveloperUploadDiagnostics(researchSharing)
    }

    // ── App section ──
    SectionHeader(stringResource(R.string.app_section))

    SummaryCard(stringResource(R.string.language), null) { LanguageSelector(showTitle = false) }

    // The card exists only while a crash report is loaded. A reload that yields null removes it.
    latestCrash?.let { crash ->
      SummaryCard(stringResource(R.string.crash_report_title), null) {
        // The formatter is built on each recomposition in the MEDIUM localized style with the
        // first configuration locale. Its zone is the device default, so the time shown is local
        // to the device.
        val timestamp = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale).withZone(ZoneId.systemDefault()).format(crash.occurredAt)
        Text(stringResource(R.string.crash_report_notice, timestamp))
        Text(stringResource(R.string.crash_report_local_note), style = MaterialTheme.typography.bodySmall)
        // The crash text is stored before the dialog opens, so the dialog receives it as its crash
        // report.
        SecondaryAction(text = stringResource(R.string.crash_report_include), onClick = { feedbackCrashReport = crash.text; showFeedback = true })
        SecondaryAction(text = stringResource(R.string.crash_report_delete), onClick = {
          // Deletes every stored report and reloads, so the card hides only once none is left; a
          // failed delete stays visible so the user can retry.
          scope.launch { deleteAllCrashesAndReload(crashStore, deleteCrashFailedState, latestCrashState) }
        })
        // This flag is read from the state the delete helper writes, so the error line updates
        // after the coroutine finishes.
        if (deleteCrashFailed) Text(stringResource(R.string.crash_report_delete_failed), color = MaterialTheme.colorScheme.error)
      }
    }

    SummaryCard(stringResource(R.string.research_test_feedback), null) {
      Text(stringResource(R.string.research_intro_explanation))
      SecondaryAction(text = stringResource(R.string.reopen_research_intro), onClick = onOpenResearchIntroduction)
      // Clearing the crash text first means general feedback never carries a report attached by an
      // earlier include.
      SecondaryAction(text = stringResource(R.string.feedback_open), onClick = { feedbackCrashReport = null; showFeedback = true })
      Text(stringResource(R.string.feedback_privacy_note), style = MaterialTheme.typography.bodySmall)
    }

    SummaryCard(stringResource(R.string.developer_options), null) {
      // Both mode switches are disabled while recording is active, and the line at the end of the
      // card explains why.
      StatusBadge(if (experienceMode == AppExperienceMode.USER) stringResource(R.string.user_mode) else stringResource(R.string.developer_mode))
      if (experienceMode == AppExperienceMode.USER) {
        Text(stringResource(R.string.developer_mode_explanation))
        SecondaryAction(onClick = { onExperienceModeChange(AppExperienceMode.DEVELOPER) }, text = stringResource(R.string.enable_developer_mode), enabled = !recordingActive, icon = Icons.Default.Settings)
      } else {
        Text(stringResource(R.string.developer_mode_active_explanation))
        SecondaryAction(onClick = { onExperienceModeChange(AppExperienceMode.USER) }, text = stringResource(R.string.return_user_mode), enabled = !recordingActive, icon = Icons.Default.Settings)
        // The codes are enum constant names from the draft, not the saved profile, so unsaved
        // edits show up here at once.
        Text("Codes: ${currentProfile.vehicleType.name} · ${currentProfile.mountingType.name} · ${currentProfile.mountPosition.name} · ${currentProfile.vibrationDamper.name}", style = MaterialTheme.typography.bodySmall)
      }
      if (recordingActive) Text(stringResource(R.string.mode_change_recording_blocked))
    }

    SummaryCard(stringResource(R.string.map_data_information), null) {
      // The wording depends on researchSharing.enabled, not on the consent decision shown above.
      Text(stringResource(if (researchSharing.enabled) R.string.local_data_with_upload else R.string.local_data_without_upload))
      Text(stringResource(R.string.map_network_note))
      Text(stringResource(R.string.no_account_note))
      Text(stringResource(R.string.app_version_value, appVersion), style = MaterialTheme.typography.bodySmall)
      // The device model comes from the profile parameter, the same value given to the feedback
      // dialog.
      Text(stringResource(R.string.device_value, profile.deviceModel), style = MaterialTheme.typography.bodySmall)
    }
  }
}

/**
 * The texts are hard-coded in English, unlike the resource strings used elsewhere. The consent
 * time is shown as raw epoch milliseconds, or "not decided" when it is null.
 */
@Composable
private fun DeveloperUploadDiagnostics(state: ResearchSharingUiState) {
  SummaryCard("Upload diagnostics", null) {
    Text(
      "Consent ${state.consent.decision} v${state.consent.version} at ${state.consent.decidedAtEpochMillis ?: "not decided"}",
      style = MaterialTheme.typography.bodySmall,
    )
    if (state.uploads.isEmpty()) Text("No local upload queue entries.")
    // Only the first 20 queue entries are listed, and nothing tells how many more were left out.
    state.uploads.take(20).forEach { item ->
      Text("${item.artifactType} · ${item.state}", fontWeight = FontWeight.SemiBold)
      Text("localUploadId ${item.localUploadId}", style = MaterialTheme.typography.bodySmall)
      Text("sourceEntityId ${item.sourceEntityId}", style = MaterialTheme.typography.bodySmall)
      Text("SHA-256 ${item.artifactSha256}", style = MaterialTheme.typography.bodySmall)
      Text("${item.artifactSizeBytes} bytes · attempts ${item.attemptCount}", style = MaterialTheme.typography.bodySmall)
      // Null attempt time and server fields are replaced with placeholder words, so empty values
      // still render as readable text.
      Text("last attempt ${item.lastAttemptAt ?: "never"} · server ${item.serverUploadId ?: "none"} / ${item.serverStatus ?: "none"}", style = MaterialTheme.typography.bodySmall)
      item.lastErrorCode?.let { Text("last error $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
    Text("Installation tokens and enrollment secrets are never shown.", style = MaterialTheme.typography.bodySmall)
  }
}
