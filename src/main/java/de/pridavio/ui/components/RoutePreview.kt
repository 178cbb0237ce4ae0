/*
 * Shows a fixed-height rounded tile that either draws the route preview's points as a single
 * stroked line or, when there is nothing to draw, a short no-GPS text. The Box fixes the tile's
 * size, colour and inner padding, and the Canvas works only in the space left after that padding.
 * Point coordinates are multiplied by the side of a centred square, so x and y values from 0 to 1
 * land inside that square.
 */
package de.pridavio.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.pridavio.R
import de.pridavio.route.RideRoutePreview
import de.pridavio.ui.theme.AppDimensions
import de.pridavio.ui.theme.CockpitColors
import kotlin.math.min

/**
 * Draws the normalised preview points as one line, fitted into a square centred in the box. A
 * missing preview or fewer than two points shows the no-GPS text instead.
 */
@Composable
fun RoutePreview(routePreview: RideRoutePreview?, modifier: Modifier = Modifier) {
    // A null preview becomes an empty list here, so it takes the same no-GPS branch as a preview
    // with too few points.
    val points = routePreview?.points.orEmpty()
    // Resolved in composable scope, because the semantics lambda below cannot call stringResource
    // itself.
    val description = stringResource(R.string.route_preview_content_description)
    Box(
        modifier
            .fillMaxWidth()
            .height(AppDimensions.routePreviewHeight)
            .background(CockpitColors.tile, RoundedCornerShape(12.dp))
            .padding(AppDimensions.compactSpacing),
        contentAlignment = Alignment.Center,
    ) {
        // A single point would give a path with no segment, so it also shows the text.
        if (points.size < 2) {
            Text(
                stringResource(R.string.route_preview_no_gps),
                style = MaterialTheme.typography.bodySmall,
                color = CockpitColors.secondaryText,
            )
        } else {
            Canvas(Modifier.fillMaxSize().semantics { contentDescription = description }) {
                // Worked example: a 300 × 120 px canvas gives side 120, left 90 and top 0, so the
                // point (0.5, 0.5) is drawn at (150, 60).
                val side = min(size.width, size.height)
                val left = (size.width - side) / 2f
                val top = (size.height - side) / 2f
                val path = Path()
                points.forEachIndexed { index, point ->
                    val offset = Offset(left + point.x * side, top + point.y * side)
                    // The first point opens the path and each later point adds a straight segment,
                    // joining the points in list order.
                    if (index == 0) path.moveTo(offset.x, offset.y) else path.lineTo(offset.x, offset.y)
                }
                // The width is converted from dp to pixels inside the draw scope, and round caps
                // and joins smooth the ends and corners.
                drawPath(
                    path,
                    color = CockpitColors.ok,
                    style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        }
    }
}
