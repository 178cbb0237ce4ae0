/*
 * Renders the ride home screen in one of two layouts, chosen by the experience mode. USER mode
 * hands everything to a compact cockpit layout. Any other mode builds a detailed diagnostic column
 * of cards. State comes in as SensorScreenState plus preflight, profile, last-ride and coverage
 * inputs, passes through the presentation mappers into labels and tone colors, and every user
 * action leaves through a callback. The top-level formatters turn raw numbers into US-locale
 * strings, and withReading folds each new sensor reading into the state's per-sensor map.
 */
package de.pridavio.ui.screen

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.pridavio.R
import de.pridavio.coverage.ResearchCoverageData
import de.pridavio.diagnostics.LiveCaptureHealth
import de.pridavio.diagnostics.PreflightState
import de.pridavio.history.RideSummary
import de.pridavio.profile.RecordingProfile
import de.pridavio.ride.RideState
import de.pridavio.ride.acceptsStart
import de.pridavio.ride.displayName
import de.pridavio.route.RideRoutePreviewSource
import de.pridavio.sensor.MotionSensor
import de.pridavio.sensor.SensorAvailability
import de.pridavio.sensor.SensorReading
import de.pridavio.settings.AppExperienceMode
import de.pridavio.ui.components.ReadinessPill
import de.pridavio.ui.components.RecordingAction
import de.pridavio.ui.components.SecondaryAction
import de.pridavio.ui.components.SummaryCard
import de.pridavio.ui.components.WarningSection
import de.pridavio.ui.components.toneColor
import de.pridavio.ui.presentation.PresentationTone
import de.pridavio.ui.presentation.UserReasonMapper
import de.pridavio.ui.presentation.UserStatusMapper
import de.pridavio.ui.presentation.cockpitPills
import de.pridavio.ui.presentation.homeGpsStatus
import de.pridavio.ui.presentation.homeReadiness
import de.pridavio.ui.presentation.homeSetupProblem
import de.pridavio.ui.presentation.homeStatus
import de.pridavio.ui.presentation.localizedDuration
import de.pridavio.ui.presentation.localizedExplanation
import de.pridavio.ui.presentation.localizedLabel
import de.pridavio.ui.presentation.recordingGpsStatus
import de.pridavio.ui.theme.AppDimensions
import de.pridavio.ui.theme.PridaVioTheme
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Returns a copy whose readings map is keyed by reading.sensor. Adding a pair to a map replaces
 * any entry with the same key, so only the latest reading per sensor is kept. The receiver is left
 * unchanged and all other fields are copied as they are.
 */
fun SensorScreenState.withReading(reading: SensorReading): SensorScreenState = copy(
    readings = readings + (reading.sensor to reading),
)

/**
 * Locale.US keeps the decimal separator a dot whatever the device locale is, and four decimals are
 * always printed. For example, 0.5f becomes "0.5000".
 */
fun formatRawValue(value: Float): String = String.format(Locale.US, "%.4f", value)

/**
 * Nanoseconds are divided by 1_000_000.0 to give fractional milliseconds. For example, 20_000_000
 * ns becomes "20.00 ms". A null interval shows the waiting text instead.
 */
fun formatIntervalMillis(intervalNanos: Long?): String =
    intervalNanos?.let { String.format(Locale.US, "%.2f ms", it / 1_000_000.0) } ?: "Waiting for next event"

/**
 * Seven decimals plus a degree sign. For example, 52.52 becomes "52.5200000°".
 */
fun formatCoordinate(value: Double): String = String.format(Locale.US, "%.7f°", value)

/**
 * Converts through metersPerSecondToKilometersPerHour and prints one decimal, so 5 m/s becomes
 * "18.0 km/h". A null speed gives "Speed unavailable".
 */
fun formatSpeed(speedMetersPerSecond: Float?): String = speedMetersPerSecond?.let {
    String.format(Locale.US, "%.1f km/h", metersPerSecondToKilometersPerHour(it))
} ?: "Speed unavailable"

/**
 * One decimal with a leading plus-minus sign, so 4.0f becomes "± 4.0 m". A null accuracy gives
 * "Accuracy unavailable".
 */
fun formatAccuracy(horizontalAccuracyMeters: Float?): String = horizontalAccuracyMeters?.let {
    String.format(Locale.US, "± %.1f m", it)
} ?: "Accuracy unavailable"

/**
 * 1 m/s is 3600 m per hour, which is 3.6 km/h, so 10 m/s becomes 36 km/h.
 */
fun metersPerSecondToKilometersPerHour(speedMetersPerSecond: Float): Float = speedMetersPerSecond * 3.6f

/**
 * Entry point used by callers and the preview. The last-ride, route-preview and research-coverage
 * parameters, and onOpenLastRide and onOpenCoverage, are only passed on in the USER branch. The
 * detailed layout reads state, preflight and profile completeness directly.
 */
@Composable
fun SensorScreen(
    state: SensorScreenState,
    onStart: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
    onCheckMeasurement: () -> Unit = {},
    onCancelPreflight: () -> Unit = {},
    preflightState: PreflightState = PreflightState.Idle,
    recordingProfileIncomplete: Boolean = false,
    experienceMode: AppExperienceMode = AppExperienceMode.USER,
    recordingProfile: RecordingProfile? = null,
    lastRide: RideSummary? = null,
    routePreviewSource: RideRoutePreviewSource? = null,
    onOpenLastRide: (String) -> Unit = {},
    onOpenProfile: () -> Unit = {},
    researchCoverage: ResearchCoverageData? = null,
    researchCoverageLoading: Boolean = false,
    researchCoverageError: String? = null,
    onOpenCoverage: () -> Unit = {},
    uploadsAllowed: Boolean = false,
) {
    // The early return is what keeps the two layouts exclusive. Without it, the detailed Scaffold
    // below would also be emitted under the compact one.
    if (experienceMode == AppExperienceMode.USER) {
        UserHomeScreen(
            state = state,
            preflightState = preflightState,
            recordingProfileIncomplete = recordingProfileIncomplete,
            onStart = onStart,
            onStop = onStop,
            onCheckMeasurement = onCheckMeasurement,
            onCancelPreflight = onCancelPreflight,
            onOpenProfile = onOpenProfile,
            lastRide = lastRide,
            routePreviewSource = routePreviewSource,
            onOpenLastRide = onOpenLastRide,
            researchCoverage = researchCoverage,
            researchCoverageLoading = researchCoverageLoading,
            researchCoverageError = researchCoverageError,
            onOpenCoverage = onOpenCoverage,
            modifier = modifier,
            uploadsAllowed = uploadsAllowed,
        )
        return
    }
    // innerPadding is applied before verticalScroll so that scrolled content stays inside the
    // Scaffold insets. The screen padding is applied after it, so it scrolls with the content.
    Scaffold(modifier = modifier.fillMaxSize()) { innerPadding ->
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .verticalScroll(rememberScrollState())
            .padding(AppDimensions.screenHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = "Road Surface Analyzer",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "Ride sensor and location recording · early MVP",
            style = MaterialTheme.typography.bodyLarge,
        )
        RideStatus(state)
        // The capture health card only appears while a ride is recording, because it reports live
        // writer, queue, storage and thermal figures.
        if (state.rideState is RideState.Recording) {
            CaptureHealthCard(state.captureHealth)
        }
        // The preflight card is always shown. In the Idle state it shows its idle text rather than
        // disappearing.
        PreflightCard(preflightState)
        // The warning is limited to states that accept a start, so it does not appear while a ride
        // is starting, recording or stopping.
        if (recordingProfileIncomplete && state.rideState.acceptsStart) {
            Text(
                text = "Recording profile is incomplete. The ride may start, but later comparisons may be weaker.",
                color = MaterialTheme.colorScheme.tertiary,
            )
        }

        // Enabled while recording (so the ride can be stopped), or when the ride state accepts a
        // start. An incomplete profile only shows the warning above; it does not block starting.
        Button(
            onClick = if (state.rideState is RideState.Recording) onStop else onStart,
            modifier = Modifier.fillMaxWidth(),
            enabled = state.rideState.acceptsStart ||
                state.rideState is RideState.Recording,
        ) {
            // Starting, Recording and Stopping get their own labels. Every other state, including
            // RideState.Failed, falls through to "Start ride".
            Text(
                text = when (state.rideState) {
                    RideState.Starting -> "Starting ride…"
                    RideState.Recording -> "Stop ride"
                    RideState.Stopping -> "Stopping ride…"
                    else -> "Start ride"
                },
            )
        }

        // The check button is hidden while recording. The same button cancels a running preflight
        // or starts a new one, and it is enabled only when the ride state accepts a start.
        if (state.rideState !is RideState.Recording) {
            Button(
                onClick = if (preflightState is PreflightState.Running) onCancelPreflight else onCheckMeasurement,
                modifier = Modifier.fillMaxWidth(),
                enabled = state.rideState.acceptsStart,
            ) {
                Text(if (preflightState is PreflightState.Running) "Cancel check" else "Check measurement")
            }
        }

        LocationCard(state)

        Text(
            text = "Sensor inventory",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )

        // One card is drawn per inventory entry, in inventory order. Its reading is looked up by
        // sensor and is null until a reading for that sensor has been stored through withReading.
        state.inventory.forEach { availability ->
            SensorCard(
                availability = availability,
                reading = state.readings[availability.sensor],
                isRecording = state.rideState is RideState.Recording,
            )
        }

        // This is fixed text. The 20 ms figure is not read from the state.
        Text(
            text = "Raw values use the device-fixed Android sensor axes. Requested interval: 20 ms; observed intervals can vary by device.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    }
}

/**
 * Compact USER layout. It first derives the GPS status, readiness, home status, setup problem and
 * recording GPS status from the state through the presentation functions. It then lays out a fixed
 * top section (header, readiness pills, main action, status line) above a body that scrolls on its
 * own.
 */
@Composable
private fun UserHomeScreen(
    state: SensorScreenState,
    preflightState: PreflightState,
    recordingProfileIncomplete: Boolean,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onCheckMeasurement: () -> Unit,
    onCancelPreflight: () -> Unit,
    onOpenProfile: () -> Unit,
    lastRide: RideSummary?,
    routePreviewSource: RideRoutePreviewSource?,
    onOpenLastRide: (String) -> Unit,
    researchCoverage: ResearchCoverageData?,
    researchCoverageLoading: Boolean,
    researchCoverageError: String?,
    onOpenCoverage: () -> Unit,
    modifier: Modifier,
    uploadsAllowed: Boolean,
) {
    // Elapsed time below is now minus state.startedElapsedRealtimeNanos, so both values must come
    // from the elapsed-realtime clock. The value is remembered so it survives recomposition
    // between ticks.
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtimeNanos()) }
    // Ticks once per second while recording so the elapsed ride time stays current.
    LaunchedEffect(state.rideState) {
        // The effect is keyed on rideState, so a change of ride state cancels the loop and
        // relaunches it. In any non-recording state the condition fails at once and now stays
        // frozen.
        while (state.rideState is RideState.Recording) {
            // now is updated before the delay, so the clock refreshes immediately when recording
            // begins rather than one second later.
            now = SystemClock.elapsedRealtimeNanos()
            delay(1_000)
        }
    }
    // Sensor readiness is judged on the accelerometer alone. If it is missing from the inventory,
    // the null-safe comparison yields false, so it counts as not ok.
    val sensor = state.inventory.firstOrNull { it.sensor == MotionSensor.ACCELEROMETER }
    val sensorOk = sensor?.isAvailable == true
    // The GPS status is built from three inputs: whether permission is anything other than
    // NOT_GRANTED, the location status enum name as a string, and whether an error message is
    // present.
    val gpsStatus = homeGpsStatus(
        state.locationPermission != LocationPermissionStatus.NOT_GRANTED,
        state.locationStatus.name,
        state.locationError != null,
    )
    // Readiness combines three booleans: the accelerometer is available, the GPS tone is POSITIVE,
    // and the recording profile is complete.
    val readiness = homeReadiness(
        sensorOk,
        gpsStatus.tone == PresentationTone.POSITIVE,
        !recordingProfileIncomplete,
    )
    val status = homeStatus(state.rideState, readiness, gpsStatus)
    // A null setup problem means there is nothing to report, and the setup card further down is
    // skipped.
    val setupProblem = homeSetupProblem(readiness, gpsStatus)
    // Besides the inputs used for the home GPS status, this also receives whether a location
    // reading exists and the full capture-health reason codes. It is only displayed while
    // recording.
    val recordingGps = recordingGpsStatus(
        state.locationPermission != LocationPermissionStatus.NOT_GRANTED,
        state.locationStatus.name,
        state.locationError != null,
        state.locationReading != null,
        state.captureHealth.reasonCodes,
    )
    val recording = state.rideState is RideState.Recording
    Scaffold(modifier = modifier.fillMaxSize()) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = AppDimensions.screenHorizontalPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AppDimensions.itemSpacing),
        ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.app_name),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
            )
            IconButton(onClick = onOpenProfile) {
                Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.profile_title))
            }
        }
        // While recording, the pills stay in the layout but are made invisible, so the action
        // below keeps its position. clearAndSetSemantics also removes them from the accessibility
        // tree; alpha alone would leave invisible pills readable by a screen reader.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (recording) 0f else 1f)
                .then(if (recording) Modifier.clearAndSetSemantics { } else Modifier),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pill gets weight(1f), so the pills share the row width equally.
            readiness.cockpitPills().forEach { pill ->
                ReadinessPill(
                    stringResource(pill.labelRes),
                    pill.ready,
                    Modifier.weight(1f),
                )
            }
        }
        // Enabled whenever a start is accepted or a ride is recording. As in the other layout, an
        // incomplete recording profile does not block starting here.
        RecordingAction(
            stringResource(
                when (state.rideState) {
                    // The button label follows the ride state in the same way as the detailed
                    // layout's button, but uses string resources.
                    RideState.Starting -> R.string.starting_ride
                    RideState.Stopping -> R.string.stopping_ride
                    RideState.Recording -> R.string.stop_ride
                    else -> R.string.start_ride
                },
            ),
            stringResource(if (recording) R.string.stop_ride_description else R.string.start_ride_description),
            recording,
            state.rideState.acceptsStart || recording,
            if (recording) Icons.Filled.Close else Icons.Filled.PlayArrow,
            if (recording) onStop else onStart,
        )
        // The difference is clamped at zero so an earlier now value never produces a negative
        // duration. For example, start 5_000_000_000 and now 65_000_000_000 give 60_000_000_000
        // ns. If the start time is null, the starting text is shown instead.
        if (recording) {
            val elapsed = state.startedElapsedRealtimeNanos?.let { (now - it).coerceAtLeast(0L) }
            Text(
                elapsed?.let { localizedDuration(it) } ?: stringResource(R.string.starting_ride),
                style = MaterialTheme.typography.displaySmall,
            )
            // While recording, the status line shows the recording GPS label in its tone color.
            // Otherwise it shows the home status.
            Text(
                recordingGps.localizedLabel(),
                color = recordingGps.tone.toneColor(),
            )
        } else {
            Text(
                status.localizedLabel(),
                color = status.tone.toneColor(),
            )
        }
        // weight(1f) gives this column the remaining height and lets it scroll on its own, so the
        // header, pills, action and status line stay fixed above it.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AppDimensions.itemSpacing),
        ) {
            if (recording) {
                // Codes starting with "LOCATION_" are dropped from this warning. The full list,
                // including them, is passed to recordingGpsStatus above.
                val captureCodes = state.captureHealth.reasonCodes.filterNot { it.startsWith("LOCATION_") }
                if (captureCodes.isNotEmpty()) {
                    // The label and explanation are computed from the health level and only the
                    // filtered codes. CaptureHealthCard passes the unfiltered list.
                    val captureStatus = UserStatusMapper.capture(state.captureHealth.level, captureCodes)
                    WarningSection(
                        captureStatus.localizedExplanation(),
                        captureStatus.localizedLabel(),
                    )
                    // Several codes can map to the same message resource. distinct() keeps each
                    // message once, so two such codes produce a single line.
                    captureCodes.map(UserReasonMapper::captureHealth).distinct().forEach { reason ->
                        Text(stringResource(reason), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // The newest ride, opened in the rides tab on tap.
            if (state.rideState.acceptsStart && lastRide != null && routePreviewSource != null) {
                // The item's click hands back a ride summary, and only its rideId is forwarded.
                // The card appears only when a start is accepted and both lastRide and
                // routePreviewSource are non-null.
                SummaryCard(stringResource(R.string.last_ride)) {
                    RideHistoryItemContent(lastRide, routePreviewSource, { onOpenLastRide(it.rideId) }, AppExperienceMode.USER)
                }
            }
            // The contribution card is shown in every ride state, recording included.
            ContributionSummaryCard(
                coverage = researchCoverage,
                loading = researchCoverageLoading,
                error = researchCoverageError,
                uploadsAllowed = uploadsAllowed,
                onOpenCoverage = onOpenCoverage,
            )
            if (!recording) {
                // As in the detailed layout, this action cancels a running check or starts a new
                // one, and it is enabled only when a start is accepted.
                SecondaryAction(
                    stringResource(
                        if (preflightState is PreflightState.Running) R.string.cancel_check else R.string.check_measurement,
                    ),
                    state.rideState.acceptsStart,
                    onClick = if (preflightState is PreflightState.Running) {
                        onCancelPreflight
                    } else {
                        onCheckMeasurement
                    },
                )
            }
            // Each line inside the setup card is shown independently, so one card can list several
            // problems at once.
            if (!recording && setupProblem != null) {
                SummaryCard(setupProblem.localizedLabel()) {
                    if (!sensorOk) {
                        Text(stringResource(R.string.sensor_required_unavailable))
                    }
                    if (gpsStatus.tone != PresentationTone.POSITIVE) {
                        Text(gpsStatus.localizedExplanation())
                    }
                    // Only an incomplete profile adds an action, a shortcut straight to the
                    // profile screen.
                    if (recordingProfileIncomplete) {
                        Text(stringResource(R.string.profile_setup_incomplete))
                        SecondaryAction(
                            stringResource(R.string.complete_profile),
                            icon = Icons.Default.Settings,
                            onClick = onOpenProfile,
                        )
                    }
                }
            }
            // The setup-check card appears only after a check has been started, so the Idle branch
            // below is listed just to keep the when exhaustive over PreflightState.
            if (!recording && preflightState !is PreflightState.Idle) {
                SummaryCard(stringResource(R.string.measurement_setup)) {
                    when (preflightState) {
                        is PreflightState.Running -> Text(
                            stringResource(R.string.setup_check_running, preflightState.remainingSeconds),
                        )
                        PreflightState.Cancelled -> Text(stringResource(R.string.setup_check_cancelled))
                        is PreflightState.Complete -> {
                            // The readiness value is mapped to a resource and resolved first. The
                            // resulting text is then inserted into the setup_check_result format
                            // string.
                            Text(stringResource(R.string.setup_check_result, stringResource(UserReasonMapper.preflightReadiness(preflightState.result.readiness))))
                            // The clear message appears only when the result has no reason codes.
                            // Otherwise each distinct mapped message follows as a small line.
                            if (preflightState.result.reasonCodes.isEmpty()) {
                                Text(stringResource(R.string.preflight_clear))
                            }
                            preflightState.result.reasonCodes
                                .map(UserReasonMapper::measurementPreflight)
                                .distinct()
                                .forEach { Text(stringResource(it), style = MaterialTheme.typography.bodySmall) }
                        }
                        PreflightState.Idle -> Unit
                    }
                }
            }
        }
        }
    }
}

/**
 * Detailed-mode diagnostics card. It shows a label from the health level and every reason code,
 * each distinct reason message, received versus persisted sensor counts, the maximum queue depth
 * against capacity, free storage, and the thermal status.
 */
@Composable
private fun CaptureHealthCard(health: LiveCaptureHealth) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                text = stringResource(R.string.capture_health_title),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                UserStatusMapper.capture(
                    level = health.level,
                    reasons = health.reasonCodes,
                ).localizedLabel(),
            )
            // The clear message is only shown when there are no reason codes, so it never appears
            // alongside a reason line.
            if (health.reasonCodes.isEmpty()) {
                Text(stringResource(R.string.capture_health_clear))
            }
            health.reasonCodes.map(UserReasonMapper::captureHealth).distinct().forEach {
                Text(stringResource(it))
            }
            Text(
                stringResource(
                    R.string.capture_writer_counts,
                    health.writerCounts.receivedSensorSamples,
                    health.writerCounts.persistedSensorSamples,
                ),
            )
            Text(stringResource(R.string.capture_queue_maximum, health.maxQueueDepth, health.queueCapacity))
            // Free bytes are divided by 1024 × 1024 with integer division, which truncates to
            // whole MiB. For example, 1_610_612_736 bytes shows as 1536.
            Text(
                stringResource(
                    R.string.capture_storage_thermal,
                    health.freeStorageBytes / (1024L * 1024L),
                    health.thermalStatus.name,
                ),
            )
            Text(stringResource(R.string.capture_save_lag), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Always draws the title plus exactly one block for the current preflight state. Complete adds the
 * readiness, reason messages, estimated recording hours, and the thermal and mounting enum names.
 */
@Composable
private fun PreflightCard(state: PreflightState) {
    Card(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.preflight_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            when (state) {
                PreflightState.Idle -> {
                    Text(stringResource(R.string.preflight_idle))
                }
                is PreflightState.Running -> {
                    Text(stringResource(R.string.preflight_running, state.remainingSeconds))
                }
                PreflightState.Cancelled -> {
                    Text(stringResource(R.string.preflight_cancelled))
                }
                is PreflightState.Complete -> {
                    Text(
                        stringResource(UserReasonMapper.preflightReadiness(state.result.readiness)),
                        fontWeight = FontWeight.Bold,
                    )
                    Text(stringResource(R.string.preflight_boundary))
                    // As in the compact layout, the clear text and the distinct reason messages
                    // exclude each other on whether the code list is empty.
                    if (state.result.reasonCodes.isEmpty()) {
                        Text(stringResource(R.string.preflight_clear))
                    }
                    state.result.reasonCodes.map(UserReasonMapper::measurementPreflight).distinct().forEach {
                        Text(stringResource(it))
                    }
                    // The estimated recording hours come from the storage part of the preflight
                    // result.
                    Text(stringResource(R.string.preflight_capacity, state.result.storage.estimatedRecordingHours))
                    Text(
                        stringResource(
                            R.string.preflight_thermal_mounting,
                            state.result.thermalStatus.name,
                            state.result.mountingInstability.name,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Detailed location card. It shows permission and status names, any error message, and either the
 * full current reading or a fallback line when there is no reading.
 */
@Composable
private fun LocationCard(
    state: SensorScreenState,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Location",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(text = "Permission: ${state.locationPermission.displayName}")
            Text(text = "Status: ${state.locationStatus.displayName}")

            // The error text is shown in addition to any reading, not instead of it.
            state.locationError?.let { message ->
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.error,
                )
            }

            // The let block ends in an if without an else, so it yields Unit rather than null. The
            // elvis fallback therefore runs only when there is no reading at all.
            state.locationReading?.let { reading ->
                Text(text = "Latitude: ${formatCoordinate(reading.latitude)}")
                Text(text = "Longitude: ${formatCoordinate(reading.longitude)}")
                Text(text = "Speed: ${formatSpeed(reading.speedMetersPerSecond)}")
                Text(text = "Horizontal accuracy: ${formatAccuracy(reading.horizontalAccuracyMeters)}")
                // The epoch time and elapsed-realtime values are printed unformatted, in their raw
                // units.
                Text(
                    text = "Location time: ${reading.epochTimeMillis} ms since Unix epoch",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = "Elapsed realtime: ${reading.elapsedRealtimeNanos} ns",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = "Provider: ${reading.provider ?: "Unavailable"}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The mock flag adds a tertiary-colored note; the reading values above are still
                // shown.
                if (reading.isMock) {
                    Text(
                        text = "Mock/test location",
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } ?: Text(
                text = if (state.locationStatus == LocationStatus.STOPPED) {
                    "No active location measurement."
                } else {
                    "No location result received yet."
                },
            )
        }
    }
}

/**
 * Detailed ride status card. It shows the state name in a state-dependent color, an optional
 * session id, an optional saved status, received versus persisted counts for sensor and location
 * samples, and a one-line explanation.
 */
@Composable
private fun RideStatus(state: SensorScreenState) {
    Card(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Ride status: ${state.rideState.displayName}",
                style = MaterialTheme.typography.titleMedium,
                color = when (state.rideState) {
                    RideState.Recording -> MaterialTheme.colorScheme.primary
                    is RideState.Failed -> MaterialTheme.colorScheme.error
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
            // Both the session line and the saved-status line are omitted entirely when their
            // values are null.
            state.sessionId?.let { sessionId ->
                Text(
                    text = "Temporary session: $sessionId",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            state.persistentRideStatus?.let { status ->
                Text(
                    text = "Saved ride status: $status",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Text(
                text = "Sensor samples: ${state.writerCounts.receivedSensorSamples} received / ${state.writerCounts.persistedSensorSamples} persisted",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = "Location samples: ${state.writerCounts.receivedLocationSamples} received / ${state.writerCounts.persistedLocationSamples} persisted",
                style = MaterialTheme.typography.bodySmall,
            )
            // Binding rideState inside the when lets the Failed branch smart-cast and show the
            // failure's own message.
            Text(
                text = when (val rideState = state.rideState) {
                    RideState.Recording -> "Sensor and location recording continues in the foreground service."
                    RideState.Starting -> "Starting sensor and location recording."
                    RideState.Stopping -> "Stopping active recording."
                    is RideState.Failed -> rideState.message
                    else -> "No ride recording is active."
                },
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

/**
 * Card for one inventory entry. It always shows the name, an availability label and any device
 * name. Raw values appear only when the sensor is available and a ride is recording.
 */
@Composable
private fun SensorCard(
    availability: SensorAvailability,
    reading: SensorReading?,
    isRecording: Boolean,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = availability.sensor.displayName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = if (availability.isAvailable) "Available" else "Not available",
                    color = if (availability.isAvailable) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.error
                    },
                )
            }

            availability.deviceName?.let { deviceName ->
                Text(
                    text = deviceName,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // An available sensor during a ride with no stored reading shows the waiting text.
            // When the sensor is unavailable or no ride is recording, no value lines are drawn.
            if (availability.isAvailable) {
                if (isRecording) {
                    if (reading == null) {
                        Text(text = "Waiting for sensor event…")
                    } else {
                        RawValues(reading)
                    }
                }
            }
        }
    }
}

@Composable
private fun RawValues(reading: SensorReading) {
    // Indices 0 to 4 take these labels. Any later index gets "Value n" with n = index + 1, so
    // index 6 shows "Value 7", continuing the pattern of the fifth label.
    val axisLabels = listOf("X", "Y", "Z", "W", "Value 5")
    reading.values.forEachIndexed { index, value ->
        val label = axisLabels.getOrElse(index) { "Value ${index + 1}" }
        Text(
            text = "$label: ${formatRawValue(value)} ${reading.sensor.unit}",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    Text(
        text = "Event timestamp: ${reading.eventTimestampNanos} ns",
        style = MaterialTheme.typography.bodySmall,
    )
    // The interval goes through formatIntervalMillis, so a null interval shows the waiting text.
    Text(
        text = "Observed interval: ${formatIntervalMillis(reading.intervalNanos)}",
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        text = "Accuracy code: ${reading.accuracy}",
        style = MaterialTheme.typography.bodySmall,
    )
}

// Preview content: every motion sensor reported as available.
private val PreviewSensorScreenState = SensorScreenState(
    inventory = MotionSensor.entries.map { SensorAvailability(it, true, "Preview sensor") },
)

/**
 * No experienceMode is passed, so the default USER mode applies and the preview renders the
 * compact layout with every sensor available and no location reading.
 */
@Preview(showBackground = true)
@Composable
private fun SensorScreenPreview() {
    PridaVioTheme {
        SensorScreen(
            state = PreviewSensorScreenState,
            onStart = {},
            onStop = {},
        )
    }
}
