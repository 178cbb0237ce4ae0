/*
 * Holds the built-in network basemap, the OpenFreeMap Liberty style, which is fetched over the
 * network without an API key and carries its attribution text.
 */
package de.pridavio.map

object RoadSurfaceBasemaps {
    val openFreeMap =
        BasemapProvider(
            providerId = "openfreemap-liberty",
            displayName = "OpenFreeMap Liberty",
            styleUri = "https://tiles.openfreemap.org/styles/liberty",
            requiresNetwork = true,
            requiresApiKey = false,
            attribution = "OpenFreeMap © OpenMapTiles Data from OpenStreetMap",
        )
}
