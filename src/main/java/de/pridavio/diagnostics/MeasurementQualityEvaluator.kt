/*
 * Turns recording statistics into a quality level and its reason codes. Each threshold that is
 * breached adds one code. Integrity, writer or required-sensor failures, coverage below 0.5 or a
 * gap above 30 s make the result NOT_RECOMMENDED. EXCELLENT needs no reasons plus stricter bounds;
 * otherwise any reason gives LIMITED and no reason gives USABLE.
 */
package de.pridavio.diagnostics

object MeasurementQualityEvaluator {
    fun evaluate(input: QualityInputs): MeasurementQuality {
        val reasons = buildList {
            if (!input.integrityPassed) add(QualityReasonCode.INTEGRITY_FAILED)
            if (input.writerError) add(QualityReasonCode.WRITER_ERROR)
            if (input.requiredSensorMissing) add(QualityReasonCode.REQUIRED_SENSOR_MISSING)
            // Coverage of 0.6 adds this code but is not fatal, since only coverage below 0.5 is.
            if (input.minimumSensorCoverageRatio < 0.8 || input.maximumSensorGapSeconds > 10.0) add(QualityReasonCode.SENSOR_CONTINUITY_POOR)
            if (input.locationCoverageRatio < 0.7) add(QualityReasonCode.LOCATION_COVERAGE_POOR)
            // A missing median adds no code here, but in the EXCELLENT test it defaults to
            // Double.MAX_VALUE and so rules EXCELLENT out.
            if ((input.medianLocationAccuracyMeters ?: 0.0) > 30.0) add(QualityReasonCode.LOCATION_ACCURACY_LIMITED)
            if (input.mountingInstability == MountingInstability.HIGH) add(QualityReasonCode.HIGH_MOUNTING_INSTABILITY)
            if (!input.recordingContextComplete) add(QualityReasonCode.RECORDING_CONTEXT_INCOMPLETE)
        }
        val fatal = reasons.any { it in setOf(QualityReasonCode.INTEGRITY_FAILED, QualityReasonCode.WRITER_ERROR, QualityReasonCode.REQUIRED_SENSOR_MISSING) } ||
            input.minimumSensorCoverageRatio < 0.5 || input.maximumSensorGapSeconds > 30.0
        val level = when {
            fatal -> MeasurementQualityLevel.NOT_RECOMMENDED
            // Inputs that add no code yet miss one of these bounds, such as coverage of 0.9 or
            // MODERATE mounting, fall through to USABLE.
            reasons.isEmpty() && input.mountingInstability == MountingInstability.LOW &&
                input.locationCoverageRatio >= 0.95 && (input.medianLocationAccuracyMeters ?: Double.MAX_VALUE) <= 15.0 &&
                input.minimumSensorCoverageRatio >= 0.98 && input.maximumSensorGapSeconds <= 1.0 -> MeasurementQualityLevel.EXCELLENT
            reasons.isNotEmpty() -> MeasurementQualityLevel.LIMITED
            else -> MeasurementQualityLevel.USABLE
        }
        return MeasurementQuality(level, reasons.distinct())
    }
}
