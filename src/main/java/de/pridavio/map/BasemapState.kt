/*
 * There are two basemap states: a network basemap or a local fallback.
 */
package de.pridavio.map

enum class BasemapState {
    NETWORK,
    LOCAL_FALLBACK,
}
