/*
 * Reads and writes static sensor check runs through the database's static sensor check DAO. Each
 * run is stored in three parts: one check row, one result row per sensor, and metric rows keyed by
 * check id and sensor type. save flattens a StaticCheckAnalysis into these rows and adds delivery
 * statistics as extra metrics. observe and find rebuild a StoredStaticCheck from the same three
 * parts, as a live stream or as a one-time read.
 */
package de.pridavio.staticcheck

import de.pridavio.data.local.RoadSurfaceDatabase
import de.pridavio.data.local.entity.StaticSensorCheckEntity
import de.pridavio.data.local.entity.StaticSensorCheckMetricEntity
import de.pridavio.data.local.entity.StaticSensorCheckSensorResultEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

class StaticCheckStore(private val database: RoadSurfaceDatabase) {
    /**
     * The flow is built once, when the store is constructed, and every read of this property
     * returns that same flow instance.
     */
    val checks: Flow<List<StaticSensorCheckEntity>> = database.staticSensorCheckDao().observeChecks()

    /**
     * combine emits nothing until each of the three flows has emitted once, then emits again
     * whenever any of them changes. If the check row is missing, it emits null even when result or
     * metric rows for that id still exist.
     */
    fun observe(id: String): Flow<StoredStaticCheck?> = combine(
        database.staticSensorCheckDao().observeCheck(id),
        database.staticSensorCheckDao().observeSensorResults(id),
        database.staticSensorCheckDao().observeMetrics(id),
    ) { check, results, metrics -> check?.let { StoredStaticCheck(it, results, metrics) } }

    /**
     * A one-time read. A missing check returns null before results and metrics are queried, and
     * the three reads are separate DAO calls.
     */
    suspend fun find(id: String): StoredStaticCheck? {
        val dao = database.staticSensorCheckDao()
        val check = dao.findCheck(id) ?: return null
        return StoredStaticCheck(check, dao.findSensorResults(id), dao.findMetrics(id))
    }

    /**
     * Splits the analysis into one check entity, one result entity per sensor result, and a flat
     * list of metric entities, and passes all three to a single insertComplete call.
     * Classification is stored by its enum name and warning codes are comma-joined, so codes A and
     * B become "A,B". All hardware columns are null when a result has no hardware.
     */
    suspend fun save(analysis: StaticCheckAnalysis) {
        database.staticSensorCheckDao().insertComplete(
            StaticSensorCheckEntity(
                analysis.id, analysis.startedAtEpochMillis, analysis.completedAtEpochMillis,
                analysis.requestedDurationSeconds, analysis.measuredDurationSeconds, analysis.deviceModel,
                analysis.appVersion, analysis.captureSchemaVersion, analysis.startThermalStatus,
                analysis.endThermalStatus, analysis.staticWindowRatio, analysis.classification.name,
                analysis.warningCodes.joinToString(",")
            ),
            analysis.results.map { result ->
                StaticSensorCheckSensorResultEntity(
                    analysis.id, result.sensor.androidType, result.available, result.sampleCount,
                    result.expectedSampleCount, result.deliveryRatio, result.estimatedDroppedSamples,
                    result.maxGapSeconds, result.p95IntervalSeconds, result.p99IntervalSeconds,
                    result.burstShare, result.hardware?.name, result.hardware?.vendor,
                    result.hardware?.version, result.hardware?.resolution, result.hardware?.maximumRange,
                    result.hardware?.minimumDelayMicroseconds, result.hardware?.maximumDelayMicroseconds,
                    result.hardware?.reportingMode, result.hardware?.fifoReservedEventCount,
                    result.hardware?.fifoMaximumEventCount, result.hardware?.wakeUpSensor
                )
            },
            analysis.results.flatMap { result ->
                // Delivery statistics are stored as metrics next to the sensor's own metrics.
                val delivery =
                    listOfNotNull(
                            result.firstTimestampNanos?.let {
                                // The two timestamp metrics are added only when present, while the
                                // other four delivery metrics are written for every result. Each
                                // result therefore gets four to six delivery metrics.
                                StaticSensorMetric(
                                    "delivery.first_timestamp_nanos",
                                    it.toDouble(),
                                    "ns"
                                )
                            },
                            result.lastTimestampNanos?.let {
                                StaticSensorMetric(
                                    "delivery.last_timestamp_nanos",
                                    it.toDouble(),
                                    "ns"
                                )
                            },
                            StaticSensorMetric(
                                "delivery.observed_duration_seconds",
                                result.observedDurationSeconds,
                                "s"
                            ),
                            StaticSensorMetric(
                                "delivery.event_rate_hz",
                                result.eventRateHz,
                                "Hz"
                            ),
                            StaticSensorMetric(
                                "delivery.median_interval_seconds",
                                result.medianIntervalSeconds,
                                "s"
                            ),
                            StaticSensorMetric(
                                "delivery.non_monotonic_timestamp_count",
                                result.nonMonotonicTimestampCount.toDouble(),
                                "count"
                            )
                        )
                (result.metrics + delivery).map { metric ->
                    StaticSensorCheckMetricEntity(
                        analysis.id,
                        result.sensor.androidType,
                        metric.name,
                        metric.value,
                        metric.unit
                    )
                }
            },
        )
    }
}
