// Stand-in for the MapLibre Compose renderer (native, can't run here): the map is a plain
// placeholder that names its layers. A network style's URI is fetched off the main thread, and only a
// failed fetch is reported as the renderer's load failure; a tap is turned into a geographic position
// through the camera (Web Mercator, 512 dp tiles) and handed to onMapClick.
package org.maplibre.compose.map

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import java.io.IOException
import java.net.URL
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.compose.camera.CameraState
import org.maplibre.compose.layers.LineLayerSpec
import org.maplibre.compose.layers.LocalMapLayers
import org.maplibre.compose.style.BaseStyle
import org.maplibre.compose.util.ClickResult
import org.maplibre.compose.util.MapClickHandler
import org.maplibre.spatialk.geojson.Position

@Composable
fun MaplibreMap(
    modifier: Modifier = Modifier,
    baseStyle: BaseStyle,
    cameraState: CameraState,
    onMapClick: MapClickHandler = { _, _ -> ClickResult.Pass },
    onMapLoadFailed: (String?) -> Unit = {},
    content: @Composable () -> Unit = {},
) {
    val layers = remember { mutableStateListOf<LineLayerSpec>() }
    val click = rememberUpdatedState(onMapClick)
    LaunchedEffect(baseStyle) {
        if (baseStyle is BaseStyle.Uri) {
            try {
                withContext(Dispatchers.IO) { fetch(baseStyle.uri) }
            } catch (failure: IOException) {
                onMapLoadFailed("${baseStyle.uri}: $failure")
            }
        }
    }
    Box(
        modifier
            .background(if (baseStyle is BaseStyle.Json) Color(0xFFEEF1F3) else Color(0xFFD6DEE4))
            .pointerInput(cameraState) {
                detectTapGestures { offset ->
                    val dx = (offset.x - size.width / 2f) / density
                    val dy = (offset.y - size.height / 2f) / density
                    // The position here ignores the camera's bearing and tilt, and the returned
                    // ClickResult is discarded, while the real map projects a tap through its
                    // rendered camera, so rotated or tilted views give other positions there.
                    click.value(positionAt(cameraState, dx.toDouble(), dy.toDouble()), DpOffset(dx.dp, dy.dp))
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // This stub only shows the layer ids as text, while the real map draws the base style and
        // its layers.
        Text("Map: " + layers.joinToString { it.id }, color = Color(0xFF263238))
        CompositionLocalProvider(LocalMapLayers provides layers) { content() }
    }
}

private fun fetch(uri: String) = URL(uri).openConnection().run {
    connectTimeout = 5_000
    readTimeout = 5_000
    getInputStream().use { it.readBytes() }
}

private fun positionAt(camera: CameraState, dx: Double, dy: Double): Position {
    val world = 512.0 * 2.0.pow(camera.position.zoom)
    val target = camera.position.target
    val x = (target.longitude + 180.0) / 360.0 * world + dx
    val latRad = Math.toRadians(target.latitude)
    val y = (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0 * world + dy
    val longitude = x / world * 360.0 - 180.0
    val latitude = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * y / world))))
    return Position(longitude, latitude)
}
