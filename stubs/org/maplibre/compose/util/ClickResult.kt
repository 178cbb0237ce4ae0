// Stand-in for the MapLibre Compose renderer (native, can't run here): the click types the map
// screens use.
package org.maplibre.compose.util

import androidx.compose.ui.unit.DpOffset
import org.maplibre.spatialk.geojson.Position

enum class ClickResult { Consume, Pass }

typealias MapClickHandler = (Position, DpOffset) -> ClickResult
