/*
 * Reads device state for health checks: free storage is the usable space of the app's files
 * directory, and thermal status maps PowerManager's current status onto ThermalStatus.
 */
package de.pridavio.diagnostics

import android.content.Context
import android.os.Build
import android.os.PowerManager

object DeviceDiagnostics {
    fun storage(context: Context): StorageSnapshot = StorageSnapshot(context.filesDir.usableSpace)

    fun thermal(context: Context): ThermalStatus {
        // currentThermalStatus needs API 29 (Q), so older devices report UNKNOWN, as do
        // unrecognized status codes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return ThermalStatus.UNKNOWN
        val power = context.getSystemService(PowerManager::class.java)
        return when (power.currentThermalStatus) {
            PowerManager.THERMAL_STATUS_NONE -> ThermalStatus.NONE
            PowerManager.THERMAL_STATUS_LIGHT -> ThermalStatus.LIGHT
            PowerManager.THERMAL_STATUS_MODERATE -> ThermalStatus.MODERATE
            PowerManager.THERMAL_STATUS_SEVERE -> ThermalStatus.SEVERE
            PowerManager.THERMAL_STATUS_CRITICAL -> ThermalStatus.CRITICAL
            PowerManager.THERMAL_STATUS_EMERGENCY -> ThermalStatus.EMERGENCY
            PowerManager.THERMAL_STATUS_SHUTDOWN -> ThermalStatus.SHUTDOWN
            else -> ThermalStatus.UNKNOWN
        }
    }
}
