package de.pridavio.route

/**
 * Why a window is not GOOD; shown raw on the research map.
 */
enum class MappingReason {
    NO_LOCATION,
    LOCATION_STALE,
    LOCATION_AGE_LIMITED,
    ACCURACY_LIMITED,
    ACCURACY_UNKNOWN
}
