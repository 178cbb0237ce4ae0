/*
 * Pairs each artifact kind with its format version: ride exports 4, static sensor checks 1.
 */
package de.pridavio.upload

enum class ResearchArtifactType(val formatVersion: Int) { RIDE_EXPORT(4), STATIC_SENSOR_CHECK(1) }
