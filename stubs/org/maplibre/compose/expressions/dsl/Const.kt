// Stand-in for the MapLibre Compose renderer (native, can't run here): constant style expressions.
package org.maplibre.compose.expressions.dsl

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import org.maplibre.compose.expressions.ast.Expression

fun const(color: Color): Expression<Color> = Expression(color)

fun const(dp: Dp): Expression<Dp> = Expression(dp)
