/*
 * Holds one named metric value with its unit string.
 */
package de.pridavio.staticcheck

data class StaticSensorMetric(val name: String, val value: Double, val unit: String)
