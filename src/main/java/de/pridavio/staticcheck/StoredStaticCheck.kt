/*
 * Groups a stored check record with its per-sensor result rows and metric rows as one immutable
 * value.
 */
package de.pridavio.staticcheck

import de.pridavio.data.local.entity.StaticSensorCheckEntity
import de.pridavio.data.local.entity.StaticSensorCheckMetricEntity
import de.pridavio.data.local.entity.StaticSensorCheckSensorResultEntity

data class StoredStaticCheck(
    val check: StaticSensorCheckEntity,
    val sensorResults: List<StaticSensorCheckSensorResultEntity>,
    val metrics: List<StaticSensorCheckMetricEntity>,
)
