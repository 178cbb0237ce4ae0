/*
 * Renders a Compose section where the user can ask for deletion of their research uploads and
 * follow that request's status. It reads one ResearchSharingUiState. Enrolled users see their
 * installation ID and can copy it. A recorded deletion status appears only when it belongs to the
 * current installation. A fresh request passes through a confirmation dialog before onRequest
 * runs, while an open deletion that reported an error is retried directly.
 */
package de.pridavio.ui.screen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import de.pridavio.R
import de.pridavio.ui.components.SecondaryAction
import de.pridavio.ui.presentation.UserReasonMapper
import de.pridavio.upload.ResearchDeletionStatus
import de.pridavio.upload.ResearchSharingUiState

@Composable
fun ResearchDataDeletionSection(
    sharing: ResearchSharingUiState,
    onRequest: () -> Unit,
) {
    val context = LocalContext.current
    val deletion = sharing.deletion
    var confirming by remember { mutableStateOf(false) }
    // Keyed on the installation ID, so the copied notice resets when the ID changes.
    var copied by remember(sharing.installationId) { mutableStateOf(false) }
    // Resolved here because stringResource is composable and cannot be called inside the onClick
    // lambda.
    val idLabel = stringResource(R.string.deletion_installation_id_label)

    // Always-visible alternative request channel.
    Text(
        stringResource(
            R.string.deletion_without_app,
            "privacy@contact.example",
        ),
        style = MaterialTheme.typography.bodySmall,
    )

    // Enrolled users can see and copy their installation ID.
    if (sharing.enrolled && sharing.installationId != null) {
        val id = sharing.installationId
        SelectionContainer { Text(stringResource(R.string.deletion_installation_id, id)) }
        SecondaryAction(
            stringResource(R.string.deletion_copy_id),
            onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(idLabel, id))
                copied = true
            },
        )
        if (copied) Text(stringResource(R.string.deletion_id_copied))
    }

    val status = deletion.status
    // Hides a status recorded for a different installation. When no ID is known, any recorded
    // status is shown.
    if (status != null && (sharing.installationId == null || deletion.installationId == sharing.installationId)) {
        if (status == ResearchDeletionStatus.COMPLETED) {
            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            Text(pluralStringResource(R.plurals.deletion_completed, deletion.deletedUploadCount, deletion.deletedUploadCount))
        } else if (deletion.automaticRetry) {
            Text(stringResource(R.string.deletion_pending))
        } else {
            Text(stringResource(R.string.deletion_needs_attention))
        }
        // The error text appears under whichever of the three status lines was chosen.
        deletion.errorCode?.let { error ->
            Text(stringResource(UserReasonMapper.uploadError(error)), color = MaterialTheme.colorScheme.error)
        }
    }

    // A non-participant with no deletion on record has nothing to request, so the button is hidden.
    val hasDeletableData = sharing.enrolled || deletion.open
    if (hasDeletableData) {
        // With the deletion open and no error, the button is disabled because a request is already
        // running. With an error it reads retry and calls onRequest at once. With no open deletion
        // it opens the dialog.
        SecondaryAction(
            stringResource(if (deletion.open && deletion.errorCode != null) R.string.deletion_retry else R.string.deletion_action),
            enabled = !deletion.open || deletion.errorCode != null,
            onClick = {
                if (deletion.open) onRequest() else confirming = true
            },
        )
    }
    if (confirming) {
        // Dismissing, cancelling and confirming all clear confirming. Confirm clears it before
        // calling onRequest.
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                Column {
                    SecondaryAction(stringResource(R.string.deletion_cancel), onClick = { confirming = false })
                    SecondaryAction(stringResource(R.string.deletion_confirm), onClick = {
                        confirming = false
                        onRequest()
                    })
                }
            },
            title = { Text(stringResource(R.string.deletion_confirm_title)) },
            text = { Text(stringResource(R.string.deletion_confirm_text)) },
        )
    }
}
