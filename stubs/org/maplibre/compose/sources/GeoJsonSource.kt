// Stand-in for the MapLibre Compose renderer (native, can't run here): a source keeps the GeoJSON
// it is given.
package org.maplibre.compose.sources

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

sealed interface GeoJsonData {
    data class JsonString(val json: String) : GeoJsonData
}

open class Source

class GeoJsonSource(val data: GeoJsonData) : Source()

@Composable
fun rememberGeoJsonSource(data: GeoJsonData): GeoJsonSource = remember(data) { GeoJsonSource(data) }
