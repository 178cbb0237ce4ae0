/*
 * Builds an import preview from the chosen file URI for the current ride's id, stores it for
 * display, and clears any earlier message.
 */
package de.pridavio.ui.screen

import android.net.Uri

import androidx.compose.runtime.MutableState

import de.pridavio.overlay.OverlayImportPreview
import de.pridavio.overlay.ResearchOverlayStore
import de.pridavio.route.RideRouteData

suspend fun prepareOverlayImport(
    store: ResearchOverlayStore,
    uri: Uri,
    data: RideRouteData,
    importPreview: MutableState<OverlayImportPreview?>,
    overlayMessage: MutableState<String?>,
) {
    val prepared = store.prepare(uri, data.rideId)
    importPreview.value = prepared
    overlayMessage.value = null
}
