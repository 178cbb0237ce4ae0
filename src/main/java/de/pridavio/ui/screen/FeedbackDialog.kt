/*
 * Collects a tester's free-text feedback in a dialog and builds an email from it with localized
 * labels, app version, device model, Android version, and an optional ride context and crash
 * report. Clicking confirm with a non-blank message builds the email through
 * TesterFeedback.prepareEmail and then tries TesterFeedback.openEmailApp. Only when that call
 * returns false is the prepared email stored in state, which reveals buttons that copy the
 * recipient address or the body to the clipboard. Any edit to the message clears that stored
 * email, so the copy buttons disappear until the email is prepared again.
 */
package de.pridavio.ui.screen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.pridavio.R
import de.pridavio.feedback.FeedbackLabels
import de.pridavio.feedback.PreparedFeedbackEmail
import de.pridavio.feedback.RideFeedbackContext
import de.pridavio.feedback.TESTER_FEEDBACK_EMAIL
import de.pridavio.feedback.TesterFeedback
import de.pridavio.ui.components.CockpitOutlinedButton

@Composable
fun FeedbackDialog(
    appVersion: String,
    deviceModel: String,
    ride: RideFeedbackContext? = null,
    crashReport: String? = null,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The message text is the only input the tester edits, and it is read when the email is
    // prepared.
    val message = remember { mutableStateOf("") }
    val showError = remember { mutableStateOf(false) }
    // While this is null, no fallback buttons are shown; it becomes non-null only after the email
    // app could not be opened.
    val preparedEmail = remember { mutableStateOf<PreparedFeedbackEmail?>(null) }
    // Holds the confirmation of the last copy action; editing the message does not reset it.
    val copiedText = remember { mutableStateOf<String?>(null) }

    // These strings are resolved here because stringResource is composable and cannot be called
    // from the click handlers or from prepareEmail.
    val subject = stringResource(R.string.feedback_email_subject)
    val chooser = stringResource(R.string.feedback_email_chooser)
    val addressCopied = stringResource(R.string.feedback_address_copied)
    val textCopied = stringResource(R.string.feedback_text_copied)
    val clipboardLabel = stringResource(R.string.feedback_clipboard_label)

    // The labels are rebuilt on every recomposition so they follow the current locale's resources.
    val labels = FeedbackLabels(
        testerMessage = stringResource(R.string.feedback_tester_message),
        technicalContext = stringResource(R.string.feedback_technical_context),
        appVersion = stringResource(R.string.feedback_app_version),
        deviceModel = stringResource(R.string.feedback_device_model),
        androidVersion = stringResource(R.string.feedback_android_version),
        rideId = stringResource(R.string.feedback_ride_id),
        rideStatus = stringResource(R.string.feedback_ride_status),
        processingStatus = stringResource(R.string.feedback_processing_status),
        measurementQuality = stringResource(R.string.feedback_measurement_quality),
        crashReport = stringResource(R.string.crash_feedback_heading),
        crashTruncated = stringResource(R.string.crash_feedback_truncated),
    )

    // Local function that captures the current message, labels and resolved strings, so each call
    // uses the text as it is at click time.
    fun prepareEmail() {
        // With release "14" and SDK level 34, this yields "Android 14 (API 34)".
        val androidVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        val prepared = TesterFeedback.prepareEmail(
            subject = subject,
            message = message.value,
            labels = labels,
            appVersion = appVersion,
            deviceModel = deviceModel,
            androidVersion = androidVersion,
            ride = ride,
            crashReport = crashReport,
        )
        // Das E-Mail-Programm ist Komfort, kein Pflicht-Schritt: Ohne App oder
        // bei zu langem Inhalt bleiben die manuellen Wege als Buttons stehen.
        if (!TesterFeedback.openEmailApp(context, prepared, chooser)) {
            // Stored only on failure; after a successful launch the state stays null and the
            // dialog shows no fallback.
            preparedEmail.value = prepared
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                if (message.value.isBlank()) {
                    // isBlank treats a whitespace-only message as empty, so the error is shown and
                    // no email is prepared.
                    showError.value = true
                } else {
                    prepareEmail()
                }
            }) { Text(stringResource(R.string.action_prepare_email)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
        title = { Text(stringResource(R.string.feedback_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.feedback_intro))
                // Each keystroke clears the error and the prepared email, so the copy buttons
                // cannot copy a body built from older text.
                OutlinedTextField(
                    value = message.value,
                    onValueChange = {
                        message.value = it
                        showError.value = false
                        preparedEmail.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.feedback_message_label)) },
                    isError = showError.value,
                    supportingText = {
                        if (showError.value) Text(stringResource(R.string.feedback_empty_error))
                    },
                    minLines = 4,
                )
                Text(
                    stringResource(R.string.feedback_privacy_note),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The notice appears only when a crash report was passed in, and that report is
                // also handed to prepareEmail.
                if (crashReport != null) {
                    // Die Zeile zeigt, dass der Absturz-Bericht mitgeschickt wird.
                    Text(
                        stringResource(R.string.crash_feedback_selected),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // This block renders only after openEmailApp has failed.
                preparedEmail.value?.let { prepared ->
                    Text(
                        stringResource(
                            when {
                                // The explanation shown depends on what fitsMailto returns for the
                                // prepared email.
                                TesterFeedback.fitsMailto(prepared) -> R.string.feedback_no_email
                                else -> R.string.feedback_mailto_too_long
                            },
                        ),
                        color = MaterialTheme.colorScheme.error,
                    )
                    // The address comes from the shared constant, not from the prepared email.
                    CockpitOutlinedButton(onClick = {
                        copy(context, clipboardLabel, TESTER_FEEDBACK_EMAIL)
                        copiedText.value = addressCopied
                    }) { Text(stringResource(R.string.action_copy_address)) }
                    // Copies the body exactly as prepareEmail built it, including the labels and
                    // the technical context.
                    CockpitOutlinedButton(onClick = {
                        copy(context, clipboardLabel, prepared.body)
                        copiedText.value = textCopied
                    }) { Text(stringResource(R.string.action_copy_text)) }
                }
                // Shows whichever confirmation was set by the most recent copy click.
                copiedText.value?.let { text ->
                    Text(text, color = MaterialTheme.colorScheme.primary)
                }
            }
        },
    )
}

/**
 * Both copy buttons pass the same label, and each call replaces the current primary clip with a
 * plain-text clip.
 */
private fun copy(context: Context, label: String, value: String) {
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    manager.setPrimaryClip(ClipData.newPlainText(label, value))
}
