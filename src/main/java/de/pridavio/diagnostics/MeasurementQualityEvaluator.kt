package de.pridavio.diagnostics

object MeasurementQualityEvaluator {
    fun evaluate(input: QualityInputs): MeasurementQuality {
        val reasons = buildList {
            if (!input.integrityPassed) add("INTEGRITY_FAILED")
            if (input.writerError) add("WRITER_ERROR")
            if (input.requiredSensorMissing) add("REQUIRED_SENSOR_MISSING")
            if (input.minimumSensorCoverageRatio < 0.8 || input.maximumSensorGapSeconds > 10.0) add("SENSOR_CONTINUITY_POOR")
            if (input.locationCoverageRatio < 0.7) add("LOCATION_COVERAGE_POOR")
            // Missing accuracy raises no reason here, but it still rules out EXCELLENT below.
            if ((input.medianLocationAccuracyMeters ?: 0.0) > 30.0) add("LOCATION_ACCURACY_LIMITED")
            if (input.mountingInstability == MountingInstability.HIGH) add("HIGH_MOUNTING_INSTABILITY")
            if (!input.recordingContextComplete) add("RECORDING_CONTEXT_INCOMPLETE")
        }
        // Coverage below 0.5 or a gap over 30 s is fatal, though the only reason listed is
        // SENSOR_CONTINUITY_POOR.
        val fatal = reasons.any { it in setOf("INTEGRITY_FAILED", "WRITER_ERROR", "REQUIRED_SENSOR_MISSING") } ||
            input.minimumSensorCoverageRatio < 0.5 || input.maximumSensorGapSeconds > 30.0
        val level = when {
            fatal -> MeasurementQualityLevel.NOT_RECOMMENDED
            // No reasons is not enough. For example, coverage 0.9 with no reasons yields USABLE.
            reasons.isEmpty() && input.mountingInstability == MountingInstability.LOW &&
                input.locationCoverageRatio >= 0.95 && (input.medianLocationAccuracyMeters ?: Double.MAX_VALUE) <= 15.0 &&
                input.minimumSensorCoverageRatio >= 0.98 && input.maximumSensorGapSeconds <= 1.0 -> MeasurementQualityLevel.EXCELLENT
            reasons.isNotEmpty() -> MeasurementQualityLevel.LIMITED
            else -> MeasurementQualityLevel.USABLE
        }
        return MeasurementQuality(level, reasons.distinct())
    }
}
