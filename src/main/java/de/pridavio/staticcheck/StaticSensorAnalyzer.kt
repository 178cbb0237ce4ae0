/*
 * Turns a finished capture of motion-sensor readings into a pass, warning or invalid verdict for a
 * device held still. analyze runs analyzeSensor once for each MotionSensor entry. analyzeSensor
 * derives timing figures (delivery, gaps, bursts, timestamp order) and named statistics. analyze
 * then compares selected metrics against fixed thresholds to collect invalid and warning codes.
 * staticWindowRatio and gravityDirectionChangeP95 bucket readings into one-second windows to judge
 * stillness over time. quantile, rms, norm and vectorMean are shared helpers, and the object holds
 * no mutable state, so calls are independent.
 */
package de.pridavio.staticcheck

import de.pridavio.sensor.MotionSensor
import de.pridavio.sensor.SensorAvailability
import de.pridavio.sensor.SensorHardwareMetadata
import de.pridavio.sensor.SensorReading
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.ceil
import kotlin.math.sqrt

object StaticSensorAnalyzer {

    /**
     * Lower bound for the interval used to predict sample counts; the hardware minimum delay only
     * counts when it is longer.
     */
    private const val CONFIGURED_INTERVAL_SECONDS = 0.02
    /**
     * Reference for the gravity and accelerometer magnitude errors; a median magnitude of 9.5
     * gives an error of about 0.307.
     */
    const val STANDARD_GRAVITY = 9.80665

    @Suppress("LongParameterList")
    fun analyze(
        id: String,
        startedAtEpochMillis: Long,
        completedAtEpochMillis: Long,
        requestedDurationSeconds: Double,
        readings: Map<MotionSensor, List<SensorReading>>,
        inventory: List<SensorAvailability>,
        hardware: List<SensorHardwareMetadata>,
        deviceModel: String,
        appVersion: String,
        captureSchemaVersion: Int,
        startThermalStatus: String,
        endThermalStatus: String
    ): StaticCheckAnalysis {
        // Span is measured across all sensors together, from the earliest to the latest event
        // timestamp; with no readings it is 0, so any positive request yields
        // INSUFFICIENT_DURATION.
        val all = readings.values.flatten()
        val duration = if (all.isEmpty()) {
            0.0
        } else {
            (all.maxOf { it.eventTimestampNanos } - all.minOf { it.eventTimestampNanos }) / 1_000_000_000.0
        }
        // Every enum entry is analyzed even when absent from readings; such a sensor reports zero
        // samples, which alone triggers LOW_SAMPLE_COUNT, and a sensor with no inventory entry
        // counts as unavailable.
        val results = MotionSensor.entries.map { sensor ->
            analyzeSensor(
                sensor = sensor,
                available = inventory.firstOrNull { it.sensor == sensor }?.isAvailable == true,
                readings = readings[sensor].orEmpty(),
                hardware = hardware.firstOrNull { it.sensorType == sensor.androidType },
                requestedSeconds = requestedDurationSeconds
            )
        }
        val staticRatio = staticWindowRatio(readings, requestedDurationSeconds)
        val invalid = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        // For a 60-second request, less than 54 seconds of measured span invalidates the test.
        if (duration < requestedDurationSeconds * 0.9) invalid += "INSUFFICIENT_DURATION"
        if (results.any { !it.available }) invalid += "SENSOR_MISSING"
        if (results.any { it.sampleCount < 10 || it.deliveryRatio < 0.75 }) invalid += "LOW_SAMPLE_COUNT"
        if (results.any { it.nonMonotonicTimestampCount > 0 }) invalid += "NON_MONOTONIC_TIMESTAMP"
        if (results.any { it.maxGapSeconds > 1.0 }) invalid += "LARGE_SENSOR_GAP"
        // A metric that was never produced reads as 0 here, so its absence cannot by itself
        // violate the static condition.
        if (staticRatio < 0.70 ||
            (metric(results, MotionSensor.GRAVITY, StaticMetricNames.GRAVITY_DIRECTION_CHANGE_P95) ?: 0.0) > 10.0 ||
            (metric(results, MotionSensor.GYROSCOPE, StaticMetricNames.GYROSCOPE_PEAK) ?: 0.0) > 0.5 ||
            (metric(results, MotionSensor.LINEAR_ACCELERATION, StaticMetricNames.LINEAR_PEAK) ?: 0.0) > 2.0
        ) {
            invalid += "STATIC_CONDITION_VIOLATED"
        }

        // Per-sensor warnings use looser limits than the invalid checks: delivery below 0.90 or a
        // gap over 0.25 s warns, while below 0.75 or over 1 s also invalidates.
        results.forEach { result ->
            if (result.deliveryRatio < 0.90) warnings += "${result.sensor.name}_DELIVERY_REVIEW"
            if (result.maxGapSeconds > 0.25) warnings += "${result.sensor.name}_GAP_REVIEW"
            if (result.burstShare > 0.15) warnings += "${result.sensor.name}_BURST_DELIVERY"
        }
        if (staticRatio < 0.90) warnings += "STATIC_CONDITION_MARGINAL"
        if ((metric(results, MotionSensor.GYROSCOPE, StaticMetricNames.GYROSCOPE_BIAS_MAGNITUDE) ?: 0.0) > 0.05) warnings += "GYROSCOPE_STATIC_BIAS_ELEVATED"
        if ((metric(results, MotionSensor.GYROSCOPE, "magnitude.p95_absolute_value") ?: 0.0) > 0.08) warnings += "GYROSCOPE_NOISE_ELEVATED"
        if ((metric(results, MotionSensor.LINEAR_ACCELERATION, StaticMetricNames.LINEAR_RESIDUAL_RMS) ?: 0.0) > 0.30) warnings += "LINEAR_ACCEL_STATIC_RESIDUAL_ELEVATED"
        if ((metric(results, MotionSensor.GRAVITY, StaticMetricNames.GRAVITY_ERROR) ?: 0.0) > 0.35) warnings += "GRAVITY_MAGNITUDE_DEVIATION"
        if ((metric(results, MotionSensor.ACCELEROMETER, StaticMetricNames.ACCEL_GRAVITY_ERROR) ?: 0.0) > 0.35) warnings += "ACCELEROMETER_MAGNITUDE_DEVIATION"
        // Matches the per-axis drift deltas and the gravity median-magnitude delta, each in its
        // sensor's own unit, against one absolute limit.
        if (results.any { result ->
                result.metrics.any { it.name.startsWith("drift.") && it.name.endsWith(".delta") && abs(it.value) > 0.10 }
            }) warnings += "STATIC_DRIFT_PROXY_ELEVATED"
        if (startThermalStatus != endThermalStatus) warnings += "THERMAL_STATUS_CHANGED"

        val normalizedWarnings = warnings.distinct()
        // Any invalid code overrides all warnings; otherwise three or more distinct warnings give
        // REVIEW_RECOMMENDED and one or two give PASS_WITH_WARNINGS.
        val classification = when {
            invalid.isNotEmpty() -> StaticCheckClassification.INVALID_TEST
            normalizedWarnings.size >= 3 -> StaticCheckClassification.REVIEW_RECOMMENDED
            normalizedWarnings.isNotEmpty() -> StaticCheckClassification.PASS_WITH_WARNINGS
            else -> StaticCheckClassification.PASS
        }
        // warningCodes lists the invalid codes first, then the deduplicated warnings.
        return StaticCheckAnalysis(
            id = id,
            startedAtEpochMillis = startedAtEpochMillis,
            completedAtEpochMillis = completedAtEpochMillis,
            requestedDurationSeconds = requestedDurationSeconds,
            measuredDurationSeconds = duration,
            deviceModel = deviceModel,
            appVersion = appVersion,
            captureSchemaVersion = captureSchemaVersion,
            startThermalStatus = startThermalStatus,
            endThermalStatus = endThermalStatus,
            staticWindowRatio = staticRatio,
            classification = classification,
            warningCodes = invalid + normalizedWarnings,
            results = results
        )
    }

    @Suppress("LongMethod", "CyclomaticComplexMethod")
    private fun analyzeSensor(
        sensor: MotionSensor,
        available: Boolean,
        readings: List<SensorReading>,
        hardware: SensorHardwareMetadata?,
        requestedSeconds: Double
    ): StaticSensorResult {
        // Example: a minimum delay of 5000 µs is 0.005 s, so 0.02 s is kept; a null or zero delay
        // also leaves 0.02 s.
        val configuredInterval = maxOf(
            CONFIGURED_INTERVAL_SECONDS,
            (hardware?.minimumDelayMicroseconds ?: 0).toDouble() / 1_000_000.0
        )
        // A 10-second request at 0.02 s expects about 500 samples; 450 readings then give a
        // delivery ratio near 0.9.
        val expectedCount = ceil(requestedSeconds / configuredInterval).toInt()
        // Intervals follow list order, not sorted time. A reading out of order or repeating a
        // timestamp therefore gives a zero or negative interval, which is counted as non-monotonic
        // and left out of the gap statistics.
        val deltas = readings.zipWithNext { left, right ->
            (right.eventTimestampNanos - left.eventTimestampNanos) / 1_000_000_000.0
        }
        val nonPositiveDeltas = deltas.count { it <= 0.0 }
        val positiveDeltas = deltas.filter { it > 0.0 }
        val minTimestamp = readings.minOfOrNull { it.eventTimestampNanos }
        val maxTimestamp = readings.maxOfOrNull { it.eventTimestampNanos }
        val actualDuration = if (minTimestamp == null || maxTimestamp == null) {
            0.0
        } else {
            (maxTimestamp - minTimestamp) / 1_000_000_000.0
        }
        // Readings with fewer than three values are dropped, so vectors can be shorter than
        // readings.
        val vectors = readings.mapNotNull { reading ->
            reading.values.takeIf { it.size >= 3 }?.let { listOf(it[0].toDouble(), it[1].toDouble(), it[2].toDouble()) }
        }
        val magnitudes = vectors.map { it.norm() }
        val metrics = mutableListOf<StaticSensorMetric>()

        // Each axis and the magnitude get the twelve summary metrics from addSummary, named like
        // axis.x.mean or magnitude.p95.
        listOf("x", "y", "z").forEachIndexed { index, axis ->
            metrics.addSummary("axis.$axis", vectors.map { it[index] }, sensor.unit)
        }
        metrics.addSummary("magnitude", magnitudes, sensor.unit)

        if (vectors.isNotEmpty()) {
            // Compare the first and last 10 seconds of the capture to detect drift.
            val first = readings.zip(vectors)
                .filter { it.first.eventTimestampNanos <= minTimestamp!! + 10_000_000_000L }
                .map { it.second }
            val last = readings.zip(vectors)
                .filter { it.first.eventTimestampNanos >= maxTimestamp!! - 10_000_000_000L }
                .map { it.second }
            if (first.isNotEmpty() && last.isNotEmpty()) {
                val firstMean = vectorMean(first)
                val lastMean = vectorMean(last)
                // Delta is last minus first, so a positive value means the later mean is larger.
                val delta = lastMean.zip(firstMean) { a, b -> a - b }
                metrics += StaticSensorMetric(StaticMetricNames.DRIFT_VECTOR_NORM, delta.norm(), sensor.unit)
                // Unlike the vector norm above, this difference of magnitudes can be negative and
                // ignores a pure change of direction.
                metrics += StaticSensorMetric(StaticMetricNames.DRIFT_MAGNITUDE, lastMean.norm() - firstMean.norm(), sensor.unit)
                listOf("x", "y", "z").forEachIndexed { index, axis ->
                    metrics += StaticSensorMetric("drift.first_10s.axis.$axis.mean", firstMean[index], sensor.unit)
                    metrics += StaticSensorMetric("drift.last_10s.axis.$axis.mean", lastMean[index], sensor.unit)
                    metrics += StaticSensorMetric("drift.axis.$axis.delta", lastMean[index] - firstMean[index], sensor.unit)
                }
                // Gravity also records the median magnitude per window, which single spikes move
                // less than the mean.
                if (sensor == MotionSensor.GRAVITY) {
                    val firstMagnitude = quantile(first.map { it.norm() }, 0.5)
                    val lastMagnitude = quantile(last.map { it.norm() }, 0.5)
                    metrics += StaticSensorMetric("drift.first_10s.magnitude.median", firstMagnitude, sensor.unit)
                    metrics += StaticSensorMetric("drift.last_10s.magnitude.median", lastMagnitude, sensor.unit)
                    metrics += StaticSensorMetric("drift.magnitude.median.delta", lastMagnitude - firstMagnitude, sensor.unit)
                }
            }
        }

        when (sensor) {
            // The norm of the mean vector estimates bias, since a still gyroscope should average
            // near zero on each axis; the peak is the largest single magnitude.
            MotionSensor.GYROSCOPE -> if (vectors.isNotEmpty()) {
                metrics += StaticSensorMetric(StaticMetricNames.GYROSCOPE_BIAS_MAGNITUDE, vectorMean(vectors).norm(), sensor.unit)
                metrics += StaticSensorMetric(StaticMetricNames.GYROSCOPE_PEAK, magnitudes.max(), sensor.unit)
            }
            MotionSensor.LINEAR_ACCELERATION -> if (magnitudes.isNotEmpty()) {
                metrics += StaticSensorMetric(StaticMetricNames.LINEAR_RESIDUAL_RMS, magnitudes.rms(), sensor.unit)
                metrics += StaticSensorMetric(StaticMetricNames.LINEAR_PEAK, magnitudes.max(), sensor.unit)
            }
            // Gravity error is the distance of the median magnitude from standard gravity;
            // direction change is reported in degrees rather than the sensor unit.
            MotionSensor.GRAVITY -> if (magnitudes.isNotEmpty()) {
                metrics += StaticSensorMetric(
                    StaticMetricNames.GRAVITY_ERROR,
                    abs(quantile(magnitudes, 0.5) - STANDARD_GRAVITY),
                    sensor.unit
                )
                metrics += StaticSensorMetric(
                    StaticMetricNames.GRAVITY_DIRECTION_CHANGE_P95,
                    gravityDirectionChangeP95(readings),
                    "degrees"
                )
            }
            MotionSensor.ACCELEROMETER -> if (magnitudes.isNotEmpty()) {
                metrics += StaticSensorMetric(
                    StaticMetricNames.ACCEL_GRAVITY_ERROR,
                    abs(quantile(magnitudes, 0.5) - STANDARD_GRAVITY),
                    sensor.unit
                )
            }
            // The rotation vector gets only the axis, magnitude and drift metrics.
            MotionSensor.ROTATION_VECTOR -> Unit
        }

        return StaticSensorResult(
            sensor = sensor,
            available = available,
            sampleCount = readings.size,
            firstTimestampNanos = minTimestamp,
            lastTimestampNanos = maxTimestamp,
            observedDurationSeconds = actualDuration,
            eventRateHz = if (actualDuration > 0.0) (readings.size - 1).coerceAtLeast(0) / actualDuration else 0.0,
            expectedSampleCount = expectedCount,
            deliveryRatio = readings.size.toDouble() / expectedCount.coerceAtLeast(1),
            estimatedDroppedSamples = (expectedCount - readings.size).coerceAtLeast(0),
            maxGapSeconds = positiveDeltas.maxOrNull() ?: 0.0,
            p95IntervalSeconds = quantile(positiveDeltas, 0.95),
            p99IntervalSeconds = quantile(positiveDeltas, 0.99),
            medianIntervalSeconds = quantile(positiveDeltas, 0.5),
            burstShare = if (positiveDeltas.isEmpty()) 0.0 else positiveDeltas.count { it < configuredInterval * 0.5 }.toDouble() / positiveDeltas.size,
            nonMonotonicTimestampCount = nonPositiveDeltas,
            hardware = hardware,
            metrics = metrics
        )
    }

    // Share of one-second windows in which both linear acceleration and gyroscope stay quiet.
    private fun staticWindowRatio(readings: Map<MotionSensor, List<SensorReading>>, requestedSeconds: Double): Double {
        val all = readings.values.flatten()
        if (all.isEmpty()) return 0.0
        val start = all.minOf { it.eventTimestampNanos }
        // Windows are counted over the requested duration, at least one. Readings past that span
        // are ignored, and empty windows count as unstable.
        val seconds = ceil(requestedSeconds).toInt().coerceAtLeast(1)
        // Both sensors use the earliest timestamp of all sensors as second zero, so their buckets
        // line up.
        val linear = readings[MotionSensor.LINEAR_ACCELERATION].orEmpty().groupBy { ((it.eventTimestampNanos - start) / 1_000_000_000L).toInt() }
        val gyro = readings[MotionSensor.GYROSCOPE].orEmpty().groupBy { ((it.eventTimestampNanos - start) / 1_000_000_000L).toInt() }
        val stable = (0 until seconds).count { second ->
            val linearNorms = linear[second].orEmpty().map { it.values.take(3).map(Float::toDouble).norm() }
            val gyroNorms = gyro[second].orEmpty().map { it.values.take(3).map(Float::toDouble).norm() }
            // A window is stable only when both sensors delivered readings in it and the rms of
            // their magnitudes stays within 0.35 and 0.08 respectively.
            linearNorms.isNotEmpty() && gyroNorms.isNotEmpty() && linearNorms.rms() <= 0.35 && gyroNorms.rms() <= 0.08
        }
        return stable.toDouble() / seconds
    }

    /**
     * Adds nothing for an empty list; stddev divides by n, the population form.
     */
    private fun MutableList<StaticSensorMetric>.addSummary(prefix: String, values: List<Double>, unit: String) {
        if (values.isEmpty()) return
        val mean = values.average()
        val median = quantile(values, 0.5)
        val stddev = sqrt(values.sumOf { (it - mean) * (it - mean) } / values.size)
        val absoluteDeviation = values.map { abs(it - median) }
        val absoluteValues = values.map { abs(it) }
        listOf(
            "mean" to mean,
            "stddev" to stddev,
            "rms" to values.rms(),
            "median" to median,
            "p95" to quantile(values, 0.95),
            "p99" to quantile(values, 0.99),
            "min" to values.min(),
            "max" to values.max(),
            "p95_abs_deviation_from_median" to quantile(absoluteDeviation, 0.95),
            "p99_abs_deviation_from_median" to quantile(absoluteDeviation, 0.99),
            "p95_absolute_value" to quantile(absoluteValues, 0.95),
            "p99_absolute_value" to quantile(absoluteValues, 0.99)
        ).forEach { (name, value) -> add(StaticSensorMetric("$prefix.$name", value, unit)) }
    }

    // 95th percentile of the angle between each per-second mean gravity vector and the first one.
    private fun gravityDirectionChangeP95(readings: List<SensorReading>): Double {
        if (readings.isEmpty()) return 0.0
        val start = readings.minOf { it.eventTimestampNanos }
        // Zero-length vectors are skipped because they have no direction, and windows left with no
        // vectors drop out.
        val averages = readings.groupBy { (it.eventTimestampNanos - start) / 1_000_000_000L }.values.mapNotNull { group ->
            val vectors = group.map { reading -> reading.values.take(3).map(Float::toDouble) }.filter { it.size == 3 && it.norm() > 0.0 }
            vectorMean(vectors).takeIf { vectors.isNotEmpty() }
        }
        if (averages.size < 2) return 0.0
        // The baseline is the window of the first listed reading, because groupBy keeps keys in
        // order of first appearance; its own angle of 0 stays in the list.
        val baseline = averages.first()
        val angles = averages.map { vector ->
            val dot = vector.zip(baseline) { a, b -> a * b }.sum()
            // Clamping keeps rounding error from pushing the cosine past ±1, where acos would
            // return NaN.
            Math.toDegrees(acos((dot / (vector.norm() * baseline.norm())).coerceIn(-1.0, 1.0)))
        }
        return quantile(angles, 0.95)
    }

    /**
     * Interpolates linearly between ranks, and empty input gives 0. Example: the values 1 to 5 at
     * 0.95 give position 3.8, so the result is 4 + (5 - 4) × 0.8 = 4.8.
     */
    fun quantile(values: List<Double>, probability: Double): Double {
        if (values.isEmpty()) return 0.0
        val sorted = values.sorted()
        val position = (sorted.size - 1) * probability.coerceIn(0.0, 1.0)
        val lower = position.toInt()
        val upper = ceil(position).toInt()
        return if (lower == upper) sorted[lower] else sorted[lower] + (sorted[upper] - sorted[lower]) * (position - lower)
    }

    /**
     * Returns null when the sensor has no result or the metric name is absent, for example the
     * gyroscope peak when the gyroscope produced no vectors.
     */
    private fun metric(results: List<StaticSensorResult>, sensor: MotionSensor, name: String): Double? =
        results.firstOrNull { it.sensor == sensor }?.metrics?.firstOrNull { it.name == name }?.value

    private fun List<Double>.rms(): Double = if (isEmpty()) 0.0 else sqrt(sumOf { it * it } / size)
    private fun List<Double>.norm(): Double = sqrt(sumOf { it * it })
    /**
     * Averages the first three components; an empty list gives NaN on each axis, so callers
     * discard or avoid that case.
     */
    private fun vectorMean(values: List<List<Double>>): List<Double> = (0..2).map { axis -> values.map { it[axis] }.average() }
}
