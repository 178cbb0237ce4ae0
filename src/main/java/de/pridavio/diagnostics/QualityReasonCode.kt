/*
 * String constants whose values equal their names. Most match a QualityInputs field, but
 * LOW_STORAGE and THERMAL_SEVERE have no matching input there.
 */
package de.pridavio.diagnostics

object QualityReasonCode {
    const val INTEGRITY_FAILED = "INTEGRITY_FAILED"
    const val REQUIRED_SENSOR_MISSING = "REQUIRED_SENSOR_MISSING"
    const val SENSOR_CONTINUITY_POOR = "SENSOR_CONTINUITY_POOR"
    const val LOCATION_COVERAGE_POOR = "LOCATION_COVERAGE_POOR"
    const val LOCATION_ACCURACY_LIMITED = "LOCATION_ACCURACY_LIMITED"
    const val HIGH_MOUNTING_INSTABILITY = "HIGH_MOUNTING_INSTABILITY"
    const val RECORDING_CONTEXT_INCOMPLETE = "RECORDING_CONTEXT_INCOMPLETE"
    const val LOW_STORAGE = "LOW_STORAGE"
    const val THERMAL_SEVERE = "THERMAL_SEVERE"
    const val WRITER_ERROR = "WRITER_ERROR"
}
