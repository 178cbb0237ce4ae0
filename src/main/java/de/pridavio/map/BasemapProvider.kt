package de.pridavio.map

/**
 * One basemap style; the two flags say what loading styleUri needs.
 */
data class BasemapProvider(
    val providerId: String,
    val displayName: String,
    val styleUri: String,
    val requiresNetwork: Boolean,
    val requiresApiKey: Boolean,
    val attribution: String,
)
