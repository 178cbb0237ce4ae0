// Stand-in for the MapLibre Compose renderer (native, can't run here): a line layer is recorded on
// the map that holds it, with what it is given, while it is in the composition; nothing is drawn.
package org.maplibre.compose.layers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import org.maplibre.compose.expressions.ast.Expression
import org.maplibre.compose.sources.Source

data class LineLayerSpec(val id: String, val source: Source, val color: Color, val width: Dp)

val LocalMapLayers = compositionLocalOf<SnapshotStateList<LineLayerSpec>?> { null }

@Composable
fun LineLayer(id: String, source: Source, color: Expression<Color>, width: Expression<Dp>) {
    val layers = LocalMapLayers.current ?: return
    val spec = LineLayerSpec(id, source, color.value, width.value)
    DisposableEffect(spec) {
        layers += spec
        onDispose { layers -= spec }
    }
}
