package de.pridavio.ui.screen

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.FileProvider
import de.pridavio.R
import de.pridavio.export.RideExporter
import de.pridavio.history.RideDetails
import de.pridavio.history.RideSummary
import de.pridavio.profile.MountPosition
import de.pridavio.sensor.MotionSensor
import de.pridavio.ui.components.MetricRow
import de.pridavio.ui.components.PrimaryAction
import de.pridavio.ui.components.SummaryCard
import java.io.File
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Privacy warning and raw export action shown inside the ride detail summary card.
@androidx.compose.runtime.Composable()
private fun ColumnScope.exportSection(summary: RideSummary, exporting: MutableState<Boolean>, exportNote: MutableState<String?>, scope: CoroutineScope, exporter: RideExporter, context: Context) {
    Text(
        text = "The ZIP contains complete sensor data, precise location data, and timestamps. Share it only with recipients you trust.",
        style = MaterialTheme.typography.bodySmall
    )
    PrimaryAction(
        label = if (exporting.value) "Exporting…" else "Export ride",
        enabled = !exporting.value && summary.status != "RECORDING",
        onClick = remember(exporting, exportNote, scope, exporter, summary, context) { {
            // Both states are set before launching, so the button disables and the note shows on
            // this click. The exporter gets both states to update them as it runs.
            exporting.value = true
            exportNote.value = "Exporting complete raw data…"
            scope.launch { exporter.exportRawData(summary, context, exportNote, exporting) }
        } }
    )
    exportNote.value?.let { Text(text = it) }
}

@androidx.compose.runtime.Composable()
private fun TechnicalDetailCards(details: RideDetails) {
    val summary = details.summary
    SummaryCard(
        title = "Ride metadata"
    ) {
        MetricRow("Ride ID", summary.rideId)
        MetricRow("App version", summary.appVersion)
        MetricRow("Capture schema", summary.captureSchemaVersion.toString())
        MetricRow("Device", contextDisplay(summary.deviceModel))
        MetricRow("Vehicle type", contextDisplay(summary.vehicleType))
        MetricRow("Vehicle", "${contextDisplay(summary.vehicleManufacturer)} ${contextDisplay(summary.vehicleModel)}")
        MetricRow("Mounting", "${contextDisplay(summary.mountingType)} / ${contextDisplay(summary.mountPosition)}")
        MetricRow("Vibration damper", contextDisplay(summary.vibrationDamper))
    }
    SummaryCard(
        title = "Location time range"
    ) {
        MetricRow("First elapsed realtime", details.firstLocationElapsedRealtimeNanos?.let { "$it ns" } ?: "Unavailable")
        MetricRow("Last elapsed realtime", details.lastLocationElapsedRealtimeNanos?.let { "$it ns" } ?: "Unavailable")
    }
    SummaryCard(
        title = "Sensor hardware"
    ) {
        if (details.sensorHardware.isEmpty()) Text("Sensor hardware unavailable for this ride.")
        details.sensorHardware.forEach { sensor ->
            Text(text = "${sensorDisplayName(sensor.sensorType)}: ${sensor.name}", fontWeight = FontWeight.SemiBold)
            Text(
                text = "${sensor.vendor} · resolution ${sensor.resolution} · range ${sensor.maximumRange} · min delay ${sensor.minimumDelayMicroseconds} µs",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@androidx.compose.runtime.Composable()
private fun statusColor(status: String): Color = when (status) {
    "FAILED" -> MaterialTheme.colorScheme.error
    "COMPLETED" -> MaterialTheme.colorScheme.primary
    else -> MaterialTheme.colorScheme.tertiary
}

/**
 * Unknown Android sensor types show their raw number.
 */
private fun sensorDisplayName(androidType: Int): String = MotionSensor.entries.firstOrNull { it.androidType == androidType }?.displayName ?: "Sensor type $androidType"

/**
 * Uses the default locale's grouping, so 12345 shows as "12,345" in an English locale.
 */
private fun formatCount(count: Long): String = NumberFormat.getIntegerInstance().format(count)

private fun formatDistance(distanceMeters: Double?): String = when {
    distanceMeters == null -> "—"
    // For example, 1534.2 m shows as "1.53 km" and 850.4 m as "850 m". 999.6 m rounds to "1000 m".
    distanceMeters >= 1000.0 -> String.format(Locale.getDefault(), "%.2f km", distanceMeters / 1000.0)
    else -> String.format(Locale.getDefault(), "%.0f m", distanceMeters)
}

fun contextDisplay(value: String): String = if (value == "UNKNOWN" || value.isBlank()) "Not recorded" else value

@androidx.compose.runtime.Composable()
private fun localizedContextDisplay(value: String): String = if (value == "UNKNOWN" || value.isBlank()) stringResource(R.string.not_recorded) else value

@androidx.compose.runtime.Composable()
private fun localizedMountPosition(value: String): String = MountPosition.entries.firstOrNull { it.name == value }?.displayNameRes?.let { stringResource(it) } ?: localizedContextDisplay(value)

private fun shareZip(context: Context, file: File) {
    // The authority must match the FileProvider declared as packageName + ".exports", and the file
    // must sit under one of its configured paths, or getUriForFile throws
    // IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.exports", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/zip"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Setting clipData as well as EXTRA_STREAM lets FLAG_GRANT_READ_URI_PERMISSION reach the
        // target the user picks in the chooser.
        clipData = ClipData.newRawUri(file.name, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "Share raw ride export"))
}
