/*
 * Compose UI for a timed static sensor check, with a home view that starts or cancels a check and
 * lists stored checks, and a detail view for one stored check that can export it.
 * StaticCheckScreen switches between the two views with a saveable selected id. The controller's
 * progress flow drives the status card, and the store's flows supply the history list and the
 * detail record. When progress reports a new result id, the screen opens that result once. The
 * mode chooses between localized user labels and raw developer figures, and shareStaticZip hands
 * an exported zip to other apps through a FileProvider URI.
 */
package de.pridavio.ui.screen

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import de.pridavio.R
import de.pridavio.data.local.entity.StaticSensorCheckEntity
import de.pridavio.data.local.entity.StaticSensorCheckSensorResultEntity
import de.pridavio.sensor.MotionSensor
import de.pridavio.settings.AppExperienceMode
import de.pridavio.staticcheck.StaticCheckController
import de.pridavio.staticcheck.StaticCheckExporter
import de.pridavio.staticcheck.StaticCheckProgress
import de.pridavio.staticcheck.StaticCheckState
import de.pridavio.staticcheck.StaticCheckStore
import de.pridavio.staticcheck.StoredStaticCheck
import de.pridavio.ui.components.BackHeader
import de.pridavio.ui.components.EmptyState
import de.pridavio.ui.components.LoadingState
import de.pridavio.ui.components.PrimaryAction
import de.pridavio.ui.components.SecondaryAction
import de.pridavio.ui.components.SectionHeader
import de.pridavio.ui.components.SummaryCard
import de.pridavio.ui.presentation.UserStatusMapper
import de.pridavio.ui.presentation.localizedExplanation
import de.pridavio.ui.presentation.localizedLabel
import de.pridavio.ui.theme.AppDimensions
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

@Composable
fun StaticCheckScreen(
    controller: StaticCheckController,
    store: StaticCheckStore,
    exporter: StaticCheckExporter,
    mode: AppExperienceMode = AppExperienceMode.USER
) {
    // Collected without an initial value, so progress is read at once; its current resultId also
    // seeds shownResultId below.
    val progress by controller.progress.collectAsState()
    // Stays null until the store emits, and null means still loading, which is kept apart from an
    // empty history.
    val checks by store.checks.collectAsState(initial = null)
    // A null value shows the home view and any id shows that check's detail; it is saveable, so
    // the open view survives recreation.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    // The result already shown or present when this screen first appeared; saveable, so a
    // recreated screen does not reopen a result the user has closed.
    var shownResultId by rememberSaveable { mutableStateOf(progress.resultId) }
    // Jump to the result as soon as a check has finished and stored one
    LaunchedEffect(progress.resultId) {
        // Example: if resultId is "a" on first composition, shownResultId starts as "a" and
        // nothing opens. A later check yielding "b" sets both values to "b". Closing the detail
        // clears selectedId but leaves shownResultId at "b", so the detail does not reopen.
        progress.resultId?.takeIf { it != shownResultId }?.let { selectedId = it; shownResultId = it }
    }
    // Copied into a local val so the delegated property can be smart-cast to non-null in the else
    // branch.
    val id = selectedId
    if (id == null) {
        StaticCheckHome(
            progress,
            checks,
            mode,
            controller::start,
            controller::cancel
        ) { selectedId = it }
    } else {
        // remember(id) keeps one observe flow per id across recompositions, and a new id builds a
        // new flow; the initial null makes the detail show its loading state.
        val detail by remember(id) { store.observe(id) }.collectAsState(initial = null)
        StaticCheckDetail(detail, exporter, mode) { selectedId = null }
    }
}

/**
 * Stateless view that gets progress and history as plain values and reports start, cancel and
 * selection through callbacks, so the caller owns all state changes.
 */
@Composable
private fun StaticCheckHome(
    progress: StaticCheckProgress,
    checks: List<StaticSensorCheckEntity>?,
    mode: AppExperienceMode,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    onSelect: (String) -> Unit
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(
                horizontal = AppDimensions.screenHorizontalPadding,
                vertical = AppDimensions.screenVerticalPadding
            ),
        verticalArrangement = Arrangement.spacedBy(AppDimensions.itemSpacing)
    ) {
        SectionHeader(
            stringResource(R.string.static_sensor_check),
            stringResource(R.string.static_check_subtitle)
        )
        SummaryCard(title = stringResource(R.string.before_you_start)) {
            Text(stringResource(R.string.static_check_place_phone))
            Text(stringResource(R.string.static_check_duration_note))
        }
        SummaryCard(title = stringResource(R.string.check_status)) {
            if (mode == AppExperienceMode.USER) {
                Text(
                    stringResource(userStaticProgress(progress.state)),
                    fontWeight = FontWeight.SemiBold
                )
            } else {
                Text("State: ${progress.state}", fontWeight = FontWeight.SemiBold)
            }
            // A zero or negative count hides the countdown entirely rather than showing "0".
            if (progress.secondsRemaining > 0) {
                Text(
                    stringResource(R.string.seconds_remaining, progress.secondsRemaining),
                    style = MaterialTheme.typography.titleLarge
                )
            }
            if (mode == AppExperienceMode.DEVELOPER) {
                progress.message?.let { Text(it) }
            }
            // Cancel is offered only in the three running states; IDLE, COMPLETED, FAILED and
            // CANCELLED all show the start button instead.
            if (progress.state in setOf(
                    StaticCheckState.PREPARING,
                    StaticCheckState.MEASURING,
                    StaticCheckState.ANALYZING
                )
            ) {
                SecondaryAction(
                    stringResource(R.string.cancel_static_check),
                    onClick = onCancel
                )
            } else {
                PrimaryAction(stringResource(R.string.start_static_check), onClick = onStart)
            }
        }
        SectionHeader(stringResource(R.string.history))
        // Null means the history flow has not emitted yet; an empty list means no checks exist,
        // and a non-empty list falls through to the cards below.
        if (checks == null) LoadingState(stringResource(R.string.loading_static_history))
        if (checks != null && checks.isEmpty()) {
            EmptyState(
                stringResource(R.string.no_static_checks),
                stringResource(R.string.no_static_checks_description)
            )
        }
        // orEmpty turns the loading case into an empty loop, so no cards render while checks is
        // null.
        checks.orEmpty().forEach { entity ->
            Card(Modifier.fillMaxWidth().clickable { onSelect(entity.id) }) {
                Column(
                    Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    // The completion time is formatted in the device's default locale and time
                    // zone.
                    Text(
                        DateFormat.getDateTimeInstance()
                            .format(Date(entity.completedAtEpochMillis)),
                        fontWeight = FontWeight.SemiBold
                    )
                    if (mode == AppExperienceMode.USER) {
                        Text(UserStatusMapper.staticCheck(entity.classification).localizedLabel())
                    } else Text(entity.classification)
                    // Formatted in the default locale, so 29.96 becomes "30.0" or "30,0" depending
                    // on the device.
                    Text(
                        "${"%.1f".format(entity.measuredDurationSeconds)} s · " +
                            entity.deviceModel
                    )
                    if (mode == AppExperienceMode.DEVELOPER) {
                        Text(
                            "Check ${entity.id.take(8)}…",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows one stored check and its export action; while detail is null only the header and a loading
 * state appear.
 */
@Composable
private fun StaticCheckDetail(
    detail: StoredStaticCheck?,
    exporter: StaticCheckExporter,
    mode: AppExperienceMode,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val resources = LocalResources.current
    // The state object itself, not its value, goes to the export call so that call can set the
    // text shown under the export button.
    val message = rememberSaveable { mutableStateOf<String?>(null) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(AppDimensions.screenHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        BackHeader(
            stringResource(R.string.static_check_result),
            stringResource(R.string.back_static_checks),
            onBack
        )
        if (detail == null) {
            LoadingState(stringResource(R.string.loading_static_result))
            // Leaves the Column lambda early, so no result content or export button renders until
            // the detail arrives.
            return@Column
        }
        val check = detail.check
        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                val presentation = UserStatusMapper.staticCheck(check.classification)
                if (mode == AppExperienceMode.USER) {
                    Text(
                        presentation.localizedLabel(),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                } else {
                    Text(
                        check.classification,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                }
                if (mode == AppExperienceMode.USER) {
                    Text(presentation.localizedExplanation())
                } else {
                    Text(
                        "This check measures observed static sensor behavior. " +
                            "It is not a hardware calibration or defect diagnosis."
                    )
                }
                Text(stringResource(R.string.static_not_certification))
                if (mode == AppExperienceMode.DEVELOPER) {
                    // The ratio is a fraction scaled to percent, so 0.875 shows as "87.5%".
                    Text(
                        "Static windows: ${"%.1f".format(check.staticWindowRatio * 100)}%"
                    )
                    // Shows the measured length against the requested one, for example "29.87 / 30
                    // s".
                    Text(
                        "Duration: ${"%.2f".format(check.measuredDurationSeconds)} / " +
                            "${check.requestedDurationSeconds} s"
                    )
                    Text("Thermal: ${check.startThermalStatus} → ${check.endThermalStatus}")
                    Text(
                        "Device: ${check.deviceModel}; app ${check.appVersion}; " +
                            "schema ${check.captureSchemaVersion}"
                    )
                    // The codes are stored as one comma-separated string, and blank pieces are
                    // dropped, so "A,,B," shows two bullets.
                    check.warningCodes.split(',').filter { it.isNotBlank() }.forEach {
                        Text("• $it")
                    }
                }
            }
        }
        if (mode == AppExperienceMode.DEVELOPER) {
            // One card per stored sensor result; the matching MotionSensor is found by its Android
            // type, and an unmatched type falls back to "Sensor <type>".
            detail.sensorResults.forEach { result ->
                val sensor = MotionSensor.entries.find { sensorEntry ->
                    sensorEntry.androidType == result.sensorType
                }
                Card(Modifier.fillMaxWidth()) {
                    Column(
                        Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        Text(sensor?.displayName ?: "Sensor ${result.sensorType}",
                            fontWeight = FontWeight.Bold)
                        Text(
                            "Available: ${result.available}; samples: " +
                                "${result.sampleCount} / ${result.expectedSampleCount}"
                        )
                        // deliveryMetric yields 0.0 when the metric is absent, so a missing rate
                        // still shows as "0.00 Hz".
                        Text(
                            "Rate ${"%.2f".format(
                                detail.deliveryMetric(result, "delivery.event_rate_hz")
                            )} Hz; " +
                                "delivery ${"%.1f".format(result.deliveryRatio * 100)}%; " +
                                "max gap ${"%.3f".format(result.maxGapSeconds)} s"
                        )
                        Text(
                            "Interval median/p95/p99: " +
                                "${"%.4f".format(
                                    detail.deliveryMetric(
                                        result,
                                        "delivery.median_interval_seconds"
                                    )
                                )} / " +
                                "${"%.4f".format(result.p95IntervalSeconds)} / " +
                                "${"%.4f".format(result.p99IntervalSeconds)} s"
                        )
                        // The count is stored as a Double and truncated with toInt for display.
                        Text(
                            "Non-monotonic timestamps: " +
                                "${detail.deliveryMetric(
                                    result,
                                    "delivery.non_monotonic_timestamp_count"
                                ).toInt()}; " +
                                "burst ${"%.1f".format(result.burstShare * 100)}%"
                        )
                        result.name?.let {
                            Text(
                                "$it · ${result.vendor ?: "UNKNOWN"}",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Only this sensor's metrics whose names end in ".rms" or start with
                        // "noise.", "plausibility." or "drift." are listed; the delivery metrics
                        // above are read by name instead.
                        detail.metrics.filter {
                            it.sensorType == result.sensorType &&
                                (it.metricName.endsWith(".rms") ||
                                    it.metricName.startsWith("noise.") ||
                                    it.metricName.startsWith("plausibility.") ||
                                    it.metricName.startsWith("drift."))
                        }.forEach { metric ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(metric.metricName)
                                Text(
                                    "${"%.5f".format(metric.metricValue)} ${metric.unit}"
                                )
                            }
                        }
                    }
                }
            }
        }
        PrimaryAction(
            stringResource(R.string.export_static_check),
            onClick = {
                scope.launch {
                    // Runs in the composition's coroutine scope, so leaving this view cancels an
                    // export that is still running.
                    exportStaticCheck(exporter, check, resources, context, mode, message)
                }
            }
        )
        message.value?.let { Text(it) }
    }
}

/**
 * Returns the first metric with this result's sensor type and the exact name; with no match it
 * returns 0.0, which is indistinguishable from a measured zero.
 */
private fun StoredStaticCheck.deliveryMetric(
    result: StaticSensorCheckSensorResultEntity,
    name: String
): Double = metrics.firstOrNull {
    it.sensorType == result.sensorType && it.metricName == name
}?.metricValue ?: 0.0

/**
 * An exhaustive when over the seven states, so a new StaticCheckState value stops compilation
 * until it gets a string here.
 */
private fun userStaticProgress(state: StaticCheckState): Int = when (state) {
    StaticCheckState.IDLE -> R.string.static_ready
    StaticCheckState.PREPARING -> R.string.static_preparing
    StaticCheckState.MEASURING -> R.string.static_measuring
    StaticCheckState.ANALYZING -> R.string.static_analysing
    StaticCheckState.COMPLETED -> R.string.static_completed
    StaticCheckState.FAILED -> R.string.static_failed
    StaticCheckState.CANCELLED -> R.string.static_cancelled
}

/**
 * Shares a zip file through the system chooser; the file must lie in a path that the FileProvider
 * registered under this authority exposes, or getUriForFile throws IllegalArgumentException.
 */
internal fun shareStaticZip(context: Context, file: File) {
    // The authority is the package name plus ".exports" and must equal the one the app's
    // FileProvider declares.
    val authority = "${context.packageName}.exports"
    val uri = FileProvider.getUriForFile(context, authority, file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/zip"
        putExtra(Intent.EXTRA_STREAM, uri)
        // FLAG_GRANT_READ_URI_PERMISSION covers URIs in the intent's data and clip data, so the
        // stream URI is also placed in clipData for the receiver to be allowed to read it.
        clipData = ClipData.newRawUri(file.name, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser makes the user pick the receiving app each time instead of reusing a default.
    context.startActivity(
        Intent.createChooser(intent, context.getString(R.string.share_static_check))
    )
}
