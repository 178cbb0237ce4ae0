/*
 * Deletes an overlay by its id through the store and reports in the message state whether anything
 * was removed.
 */
package de.pridavio.ui.screen

import androidx.compose.runtime.MutableState

import de.pridavio.data.local.entity.RideResearchOverlayEntity
import de.pridavio.overlay.ResearchOverlayStore

suspend fun deleteOverlay(
    store: ResearchOverlayStore,
    overlay: RideResearchOverlayEntity,
    overlayMessage: MutableState<String?>,
    activeOverlayId: MutableState<String?>,
) {
    val removed = store.delete(overlay.overlayId)
    // The store's boolean picks the message, so a false result is shown as not found rather than
    // raised as an error.
    overlayMessage.value = if (removed) "Overlay removed; ride and raw data were retained." else "Overlay was not found."
    // Clears the selection only when the deleted overlay was the active one.
    if (activeOverlayId.value == overlay.overlayId) activeOverlayId.value = null
}
