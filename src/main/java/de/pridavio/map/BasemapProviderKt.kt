@file:JvmName("BasemapProviderKt")

package de.pridavio.map

/**
 * Style with no sources, so it paints only a background colour and fetches nothing.
 */
const val LOCAL_NEUTRAL_MAP_STYLE =
    """
{
  "version": 8,
  "name": "Road Surface Analyzer neutral local research canvas",
  "sources": {},
  "layers": [
    {"id":"background","type":"background","paint":{"background-color":"#EEF1F3"}}
  ]
}
"""

/**
 * Layer ids in a fixed order, with the basemap first.
 */
val RESEARCH_MAP_LAYER_ORDER: List<String> =
    listOf(
        "basemap",
        "recorded-route-casing",
        "recorded-route",
        "activity-segments",
        "selected-window-casing",
        "selected-window",
    )
