/*
 * Describes a basemap provider, a local style with no sources that draws only a flat background
 * and so needs no network, and an ordered list of map layer ids starting with the basemap.
 */
package de.pridavio.map

data class BasemapProvider(
    val providerId: String,
    val displayName: String,
    val styleUri: String,
    val requiresNetwork: Boolean,
    val requiresApiKey: Boolean,
    val attribution: String,
)

/**
 * The style is in version 8 form, and its sources map is empty.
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

val RESEARCH_MAP_LAYER_ORDER: List<String> =
    listOf(
        "basemap",
        "recorded-route-casing",
        "recorded-route",
        "activity-segments",
        "selected-window-casing",
        "selected-window",
    )
