/*
 * Commits a previewed overlay import through the store, shows the resulting status name as the
 * message, and clears the pending preview whatever the outcome.
 */
package de.pridavio.ui.screen

import androidx.compose.runtime.MutableState

import de.pridavio.overlay.OverlayImportPreview
import de.pridavio.overlay.OverlayImportStatus
import de.pridavio.overlay.ResearchOverlayStore

suspend fun commitOverlayImport(
    store: ResearchOverlayStore,
    preview: OverlayImportPreview,
    overlayMessage: MutableState<String?>,
    activeOverlayId: MutableState<String?>,
    importPreview: MutableState<OverlayImportPreview?>,
) {
    val status = store.commit(preview)
    overlayMessage.value = "Import result: ${status.name}"
    // Only a MATCHED status changes the active overlay; if the artifact or manifest is null, the
    // active id becomes null.
    if (status == OverlayImportStatus.MATCHED) activeOverlayId.value = preview.artifact?.manifest?.overlayId
    importPreview.value = null
}
