// Stand-in for the MapLibre Compose renderer (native, can't run here): the basemap style forms
// the map screens use.
package org.maplibre.compose.style

sealed interface BaseStyle {
    data class Uri(val uri: String) : BaseStyle

    data class Json(val json: String) : BaseStyle
}
