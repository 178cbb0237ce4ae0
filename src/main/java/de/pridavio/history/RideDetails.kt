/*
 * Bundles one ride's detail data: its summary, sample counts per sensor type, the location time
 * span, and optional diagnostics and sensor hardware records.
 */
package de.pridavio.history

import de.pridavio.data.local.entity.RideDiagnosticsEntity
import de.pridavio.data.local.entity.RideSensorMetadataEntity

data class RideDetails(
    val summary: RideSummary,
    val sensorTypeCounts: List<SensorTypeCount>,
    val firstLocationElapsedRealtimeNanos: Long?,
    val lastLocationElapsedRealtimeNanos: Long?,
    val diagnostics: RideDiagnosticsEntity? = null,
    val sensorHardware: List<RideSensorMetadataEntity> = emptyList(),
)
