// Stand-in for the MapLibre Compose renderer (native, can't run here): a style expression holding a constant value.
package org.maplibre.compose.expressions.ast

data class Expression<out T>(val value: T)
