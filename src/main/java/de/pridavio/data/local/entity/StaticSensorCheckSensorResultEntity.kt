/*
 * Holds one sensor's result within a check, keyed by checkId, pairing sample-delivery statistics
 * with nullable hardware descriptors.
 */
package de.pridavio.data.local.entity

/**
 * As a data class, equality, hashing and copy cover every constructor property, so two results
 * differing only in a descriptor are unequal.
 */
data class StaticSensorCheckSensorResultEntity(
    val checkId: String,
    val sensorType: Int,
    val available: Boolean,
    val sampleCount: Int,
    val expectedSampleCount: Int,
    val deliveryRatio: Double,
    val estimatedDroppedSamples: Int,
    val maxGapSeconds: Double,
    val p95IntervalSeconds: Double,
    val p99IntervalSeconds: Double,
    val burstShare: Double,
    val name: String?,
    val vendor: String?,
    val version: Int?,
    val resolution: Float?,
    val maximumRange: Float?,
    val minimumDelayMicroseconds: Int?,
    val maximumDelayMicroseconds: Int?,
    val reportingMode: Int?,
    val fifoReservedEventCount: Int?,
    val fifoMaximumEventCount: Int?,
    val wakeUpSensor: Boolean?,
)
