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
    overlayMessage.value = if (removed) "Overlay removed; ride and raw data were retained." else "Overlay was not found."
    // Clears the active overlay even when nothing was removed or a different overlay was active.
    activeOverlayId.value = null
}
