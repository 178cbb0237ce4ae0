package de.pridavio.staticcheck

/**
 * Written as formatVersion in every manifest.
 */
const val STATIC_CHECK_EXPORT_VERSION = 1

/**
 * These three names are listed in the manifest and must match the entry set checked after writing.
 */
const val STATIC_CHECK_MANIFEST = "manifest.json"

const val STATIC_CHECK_SENSOR_RESULTS = "sensor_results.csv"

const val STATIC_CHECK_METRICS = "metrics.csv"
