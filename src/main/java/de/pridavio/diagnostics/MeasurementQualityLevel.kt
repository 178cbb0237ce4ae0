/*
 * Grades from best to worst; the evaluator shown never returns UNKNOWN.
 */
package de.pridavio.diagnostics

enum class MeasurementQualityLevel { EXCELLENT, USABLE, LIMITED, NOT_RECOMMENDED, UNKNOWN }
