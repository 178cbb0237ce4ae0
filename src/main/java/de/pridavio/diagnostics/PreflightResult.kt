/*
 * Bundles a preflight check's outcome: overall readiness, per-sensor results and reason codes,
 * plus location, storage, thermal and mounting state.
 */
package de.pridavio.diagnostics

import de.pridavio.location.LocationReading

data class PreflightResult(
    val readiness: PreflightReadiness,
    val sensors: List<PreflightSensorResult>,
    val locationFix: LocationReading?,
    val storage: StorageSnapshot,
    val thermalStatus: ThermalStatus,
    val mountingInstability: MountingInstability,
    val gravityP95AngularChangeDegrees: Double?,
    val reasonCodes: List<String>,
)
