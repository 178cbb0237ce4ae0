/*
 * Builds the app's single screen tree and drives ride recording, measurement preflight and
 * research-sharing actions from it. onCreate creates the database-backed sources and stores,
 * clears or re-requests research data deletion, and starts ride recovery and consent
 * reconciliation in the background. It then renders onboarding, the consent screen or the main
 * app, chosen from flows collected as Compose state. Ride starts and preflight checks both pass
 * through one shared permission launcher. The pending preflight profile tells the launcher's
 * callback which of the two actions to resume. The three ride states Starting, Recording and
 * Stopping count as an active ride in every check in this class.
 */
package de.pridavio

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import de.pridavio.coverage.ResearchCoverageData
import de.pridavio.coverage.ResearchCoverageSource
import de.pridavio.data.local.RoadSurfaceDatabase
import de.pridavio.data.recording.RideRecovery
import de.pridavio.diagnostics.DeviceDiagnostics
import de.pridavio.diagnostics.MeasurementPreflightChecker
import de.pridavio.diagnostics.PreflightState
import de.pridavio.export.RideExporter
import de.pridavio.history.RideHistorySource
import de.pridavio.overlay.ResearchOverlayStore
import de.pridavio.profile.RecordingProfile
import de.pridavio.profile.RecordingProfileStore
import de.pridavio.ride.RideLocationStatus
import de.pridavio.ride.RideSessionStore
import de.pridavio.ride.RideState
import de.pridavio.route.RideRoutePreviewSource
import de.pridavio.route.RideRouteSource
import de.pridavio.sensor.AndroidSensorDataSource
import de.pridavio.service.RideRecordingService
import de.pridavio.settings.AppExperienceModeStore
import de.pridavio.settings.AppSettingsStore
import de.pridavio.staticcheck.StaticCheckController
import de.pridavio.staticcheck.StaticCheckExporter
import de.pridavio.staticcheck.StaticCheckStore
import de.pridavio.ui.presentation.uploadContributionVisible
import de.pridavio.ui.screen.FirstRunScreen
import de.pridavio.ui.screen.LocationPermissionStatus
import de.pridavio.ui.screen.LocationStatus
import de.pridavio.ui.screen.ResearchUploadConsentScreen
import de.pridavio.ui.screen.RoadSurfaceApp
import de.pridavio.ui.screen.SensorScreen
import de.pridavio.ui.screen.SensorScreenState
import de.pridavio.ui.screen.StaticCheckScreen
import de.pridavio.ui.theme.PridaVioTheme
import de.pridavio.upload.HistoricalUploadDecision
import de.pridavio.upload.ResearchDeletionStore
import de.pridavio.upload.ResearchEnrollmentStore
import de.pridavio.upload.ResearchSharingStore
import de.pridavio.upload.ResearchSharingUiState
import de.pridavio.upload.ResearchUploadApi
import de.pridavio.upload.ResearchUploadConsentDecision
import de.pridavio.upload.ResearchUploadRepository
import de.pridavio.upload.researchDataDeletion
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Holds Compose-observable state for the location permission and preflight progress, so the screen
 * recomposes when permission callbacks or the preflight checker change them.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Created in onCreate. It is used by startRide, by startPreflight and by the cancel button,
     * all of which are only reachable after onCreate.
     */
    private lateinit var preflightChecker: MeasurementPreflightChecker
    /**
     * Assigned in onCreate. onResume checks isInitialized before touching it.
     */
    internal lateinit var researchUploadRepository: ResearchUploadRepository
    /**
     * Cancelled in onDestroy, which relies on onCreate having assigned it.
     */
    private lateinit var staticCheckController: StaticCheckController
    /**
     * Registered as a field initializer so it exists before the activity is created, as
     * registerForActivityResult requires. The result map is ignored; the callback re-reads the
     * granted permissions instead.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Reading the grants directly means a coarse-only grant counts as APPROXIMATE. For
            // example, a user who denies fine location and notifications but allows coarse
            // location still continues with beginRide.
            permissionStatus = currentLocationPermissionStatus()
            // Approximate location is enough to continue. If both location permissions are
            // refused, nothing starts and the user must trigger the action again. The pending
            // preflight is cleared either way, so a later ride start is not taken for it.
            val profile = pendingPreflightProfile
            pendingPreflightProfile = null
            // Only location gates continuation; a refused notification permission does not stop
            // the ride from starting.
            if (permissionStatus != LocationPermissionStatus.NOT_GRANTED) {
                if (profile != null) {
                    startPreflight(profile)
                } else {
                    beginRide()
                }
            }
        }
    /**
     * Compose state, so SensorScreenState is rebuilt whenever onCreate, onResume, startRide or the
     * permission callback updates it.
     */
    private var permissionStatus by mutableStateOf(LocationPermissionStatus.NOT_GRANTED)
    /**
     * Written only from callbacks passed to preflightChecker.start and preflightChecker.cancel.
     */
    private var preflightState by mutableStateOf<PreflightState>(PreflightState.Idle)
    /**
     * A plain field rather than Compose state, because only the permission callback reads it. It
     * is non-null only while a permission dialog launched by startPreflight is pending.
     */
    private var pendingPreflightProfile: RecordingProfile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContent, so the first frame shows the real permission status.
        permissionStatus = currentLocationPermissionStatus()
        preflightChecker = MeasurementPreflightChecker(applicationContext, lifecycleScope)
        RideSessionStore.initializeInventory(AndroidSensorDataSource(applicationContext).inventory)
        // Runs concurrently with the rest of onCreate and with the first composition; nothing here
        // waits for it.
        lifecycleScope.launch { RideRecovery.recoverOnce(applicationContext) }
        val database = RoadSurfaceDatabase.getInstance(applicationContext)
        val historySource = RideHistorySource(database)
        val routeSource = RideRouteSource(database)
        val overlayStore = ResearchOverlayStore(database, contentResolver)
        val exporter = RideExporter(applicationContext, database)
        val staticCheckStore = StaticCheckStore(database)
        val staticCheckExporter = StaticCheckExporter(applicationContext, staticCheckStore)
        staticCheckController = StaticCheckController(
            applicationContext,
            lifecycleScope,
            staticCheckStore,
            // Static checks may only start while no ride is active.
            canStart = {
                val state = RideSessionStore.snapshot.value.rideState
                state !is RideState.Starting &&
                    state !is RideState.Recording &&
                    state !is RideState.Stopping
            },
        )
        val profileStore = RecordingProfileStore(applicationContext)
        val modeStore = AppExperienceModeStore(applicationContext)
        val onboardingStore = AppSettingsStore(applicationContext)
        val researchStore = ResearchSharingStore(applicationContext)
        val enrollmentStore = ResearchEnrollmentStore(applicationContext)
        val deletionStore = ResearchDeletionStore(applicationContext)
        val deletionCoordinator = researchDataDeletion(
            applicationContext,
            deletionStore,
            researchStore,
            enrollmentStore,
        )
        // finishCompleted runs before the open check. A deletion that is still open is then
        // requested again on every launch.
        deletionCoordinator.finishCompleted()
        if (deletionStore.load().open) deletionCoordinator.request()
        researchUploadRepository = ResearchUploadRepository(
            applicationContext,
            database,
            researchStore,
            enrollmentStore,
        )
        // Launched in the background. The UI is rendered from the stores meanwhile and picks up
        // any changes through their flows.
        lifecycleScope.launch { researchUploadRepository.reconcileConsentState() }
        val uploadApi = ResearchUploadApi()
        val previewSource = RideRoutePreviewSource(database)
        val coverageSource = ResearchCoverageSource(database)
        // getPackageInfo for the app's own package with no flags. A null versionName falls back to
        // "Unknown".
        val appVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: "Unknown"
        setContent {
            // Every new snapshot recomposes this block, so sensorState and recordingActive are
            // rebuilt from the latest ride state.
            val snapshot by RideSessionStore.snapshot.collectAsState()
            // An exhaustive when expression, so a new RideLocationStatus value fails compilation
            // until it is mapped here.
            val locationStatus = when (snapshot.locationStatus) {
                RideLocationStatus.STOPPED -> LocationStatus.STOPPED
                RideLocationStatus.WAITING_FOR_FIX -> LocationStatus.WAITING_FOR_FIX
                RideLocationStatus.RECEIVING -> LocationStatus.RECEIVING
                RideLocationStatus.ERROR -> LocationStatus.ERROR
            }
            val sensorState = SensorScreenState(
                inventory = snapshot.inventory,
                rideState = snapshot.rideState,
                sessionId = snapshot.sessionId,
                readings = snapshot.sensorReadings,
                locationPermission = permissionStatus,
                locationStatus = locationStatus,
                locationReading = snapshot.locationReading,
                locationError = snapshot.errorMessage,
                writerCounts = snapshot.writerCounts,
                persistentRideStatus = snapshot.persistentRideStatus,
                captureHealth = snapshot.captureHealth,
                startedElapsedRealtimeNanos = snapshot.startedElapsedRealtimeNanos,
            )
            val profile by profileStore.profile.collectAsState()
            val experienceMode by modeStore.mode.collectAsState()
            val onboarding by onboardingStore.onboardingCompleted.collectAsState()
            val researchConsent by researchStore.consent.collectAsState()
            // The State holder is kept as well as the delegated value, because
            // ExistingArtifactsCountLoader is given the holder rather than a copied Boolean.
            val researchEnabledState = researchStore.enabled.collectAsState()
            val researchEnabled by researchEnabledState
            val historicalDecision by researchStore.historicalDecision.collectAsState()
            // The holder is kept for the same reason, for ExistingArtifactsCountLoader.
            val enrollmentStateHolder = enrollmentStore.state.collectAsState()
            val enrollmentState by enrollmentStateHolder
            val deletionState by deletionStore.state.collectAsState()
            val uploads by researchUploadRepository.uploads.collectAsState(emptyList())
            // The holder is passed to ExistingArtifactsRefresh, which may set the message from
            // outside this composition.
            val registrationMessageState = remember { mutableStateOf<String?>(null) }
            var registrationMessage by registrationMessageState
            // Earlier recordings that could still be shared; see ExistingArtifactsCountLoader.
            val existingResearchArtifacts = remember { mutableIntStateOf(0) }
            // Guards registerTesterInstallation against a second concurrent registration. It is
            // reset only through onFinished.
            var registrationInProgress by remember { mutableStateOf(false) }
            var registrationAttemptCount by remember { mutableIntStateOf(0) }
            val rideSummaries by historySource.rideSummaries.collectAsState(emptyList())
            var coverageData by remember { mutableStateOf<ResearchCoverageData?>(null) }
            var coverageLoading by remember { mutableStateOf(true) }
            var coverageMessage by remember { mutableStateOf<String?>(null) }
            // These strings are resolved during composition because stringResource is composable
            // and cannot be called inside the click and coroutine callbacks that use them.
            val coverageFailed = stringResource(R.string.coverage_load_failed)
            val enrollmentInProgress = stringResource(R.string.enrollment_in_progress)
            val enrollmentComplete = stringResource(R.string.enrollment_complete)
            val futureOnly = stringResource(R.string.future_only_confirmed)
            PridaVioTheme {
                // remember without keys evaluates this once, at first composition. The decision
                // therefore reflects the onboarding flag and profile as they were at launch.
                val migrateCompleteLegacyProfileOnLaunch = remember {
                    AppSettingsStore.shouldMigrateCompleteProfile(
                        completed = onboarding,
                        profileComplete = profile.isComplete,
                    )
                }
                // Also frozen at first composition. It is true when onboarding is false or null
                // and the profile is incomplete at that moment.
                val freshIntroductionStarted = remember {
                    onboarding != true && profile.isIncomplete
                }
                // The key never changes after first composition, so completeOnboarding runs at
                // most once per composition.
                LaunchedEffect(migrateCompleteLegacyProfileOnLaunch) {
                    if (migrateCompleteLegacyProfileOnLaunch) onboardingStore.completeOnboarding()
                }
                // This reruns whenever sharing, enrollment or the number of uploads changes.
                // Failures are ignored here; onResume refreshes again.
                LaunchedEffect(researchEnabled, enrollmentState.enrolled, uploads.size) {
                    if (researchEnabled && enrollmentState.enrolled) {
                        runCatching { researchUploadRepository.refreshServerStatuses() }
                    }
                }
                // Restarted when sharing or enrollment changes. The loader object is built and
                // invoked immediately inside the effect's coroutine.
                LaunchedEffect(researchEnabled, enrollmentState.enrolled) {
                    ExistingArtifactsCountLoader(
                        this@MainActivity,
                        researchEnabledState,
                        enrollmentStateHolder,
                        existingResearchArtifacts,
                    )()
                }
                // The keys are lists of Triples, which compare by value. A change in ride id,
                // status or sample count, or in upload id, state or server status, cancels the
                // running load and starts a new one. Changes in other fields do not.
                LaunchedEffect(
                    rideSummaries.map { Triple(it.rideId, it.status, it.locationSampleCount) },
                    uploads.map { Triple(it.localUploadId, it.state, it.serverStatus) },
                ) {
                    // Reset before each load, so the previous error message is cleared while the
                    // new load runs.
                    coverageLoading = true
                    coverageMessage = null
                    runCatching {
                        coverageSource.load(rideSummaries, uploads)
                    }.onSuccess {
                        coverageData = it
                        coverageLoading = false
                    }.onFailure {
                        // A cancelled load leaves the state to the load that replaced it.
                        if (it is CancellationException) throw it
                        // On failure, stale coverage is dropped rather than shown next to the
                        // error.
                        coverageData = null
                        coverageLoading = false
                        coverageMessage = coverageFailed
                    }
                }
                if (
                    AppSettingsStore.shouldShowOnboarding(
                        completed = onboarding,
                        profileComplete = profile.isComplete,
                        freshIntroductionStarted = freshIntroductionStarted,
                    )
                ) {
                    FirstRunScreen(
                        profile = profile,
                        incompleteProfileDecisionRequired = onboarding != true,
                        onProfileChanged = profileStore::save,
                        onCompleted = onboardingStore::completeOnboarding,
                    )
                } else {
                    // Three guards must all pass: no registration already running, not enrolled,
                    // and no open deletion. Enrollment and deletion are read at call time, not
                    // from the composed values, so each click sees current data.
                    val registerTesterInstallation: () -> Unit = {
                        if (
                            !registrationInProgress &&
                            !enrollmentStore.state.value.enrolled &&
                            !deletionStore.load().open
                        ) {
                            // Set synchronously before launching, so a second tap before the
                            // coroutine starts is rejected by the first guard.
                            registrationInProgress = true
                            registrationMessage = enrollmentInProgress
                            lifecycleScope.launch {
                                // onFinished clears the in-progress flag. onFailure and onEnrolled
                                // each replace the visible message.
                                registerPreviouslyAcceptedTester(
                                    enrollmentStore = enrollmentStore,
                                    identity = AndroidResearchInstallationIdentity(
                                        applicationContext
                                    ),
                                    api = uploadApi,
                                    appVersionName = appVersion,
                                    enrollmentComplete = enrollmentComplete,
                                    onFailure = {
                                        registrationMessage = it
                                        registrationAttemptCount += 1
                                    },
                                    onFinished = {
                                        registrationInProgress = false
                                    },
                                    onEnrolled = { registrationMessage = it },
                                )
                            }
                        }
                    }
                    // Shared by the first-run consent screen and the later sharing toggle, so both
                    // paths keep the same deletion guard.
                    val onConsentDecision: (ResearchUploadConsentDecision) -> Unit = { decision ->
                        if (decision == ResearchUploadConsentDecision.GRANTED) {
                            // Runs before the open check below, in the same order as in onCreate.
                            deletionCoordinator.finishCompleted()
                        }
                        // A grant is ignored while a research data deletion is still open.
                        if (decision != ResearchUploadConsentDecision.GRANTED || !deletionStore.load().open) {
                            // The consent is stored synchronously. applyResearchUploadConsent then
                            // runs asynchronously in lifecycleScope and may finish after the UI
                            // has already moved on. For example, DECLINED always reaches this
                            // point, while GRANTED with an open deletion changes nothing.
                            researchStore.setConsent(decision)
                            registrationMessage = null
                            lifecycleScope.launch {
                                applyResearchUploadConsent(decision, enrollmentStore, this@MainActivity)
                            }
                            // Only a grant from a non-enrolled installation starts registration.
                            // registerTesterInstallation re-checks its own guards, so a
                            // registration already in progress is not doubled.
                            if (
                                decision == ResearchUploadConsentDecision.GRANTED &&
                                !enrollmentStore.state.value.enrolled
                            ) {
                                registerTesterInstallation()
                            }
                        }
                    }
                    // The consent screen is shown only while no decision exists; later changes go
                    // through onResearchUploadsEnabled.
                    if (researchConsent.decision == ResearchUploadConsentDecision.NOT_ASKED) {
                        ResearchUploadConsentScreen(onConsentDecision)
                    } else {
                        // Reached only after the onboarding and consent gates above have passed.
                        RoadSurfaceApp(
                            historySource = historySource,
                            rideExporter = exporter,
                            routeSource = routeSource,
                            routePreviewSource = previewSource,
                            overlayStore = overlayStore,
                            recordingProfile = profile,
                            onSaveProfile = profileStore::save,
                            experienceMode = experienceMode,
                            onExperienceModeChange = modeStore::set,
                            recordingActive =
                                snapshot.rideState is RideState.Starting ||
                                    snapshot.rideState is RideState.Recording ||
                                    snapshot.rideState is RideState.Stopping,
                            appVersion = appVersion,
                            researchCoverage = coverageData,
                            researchCoverageLoading = coverageLoading,
                            researchCoverageError = coverageMessage,
                            researchSharing = ResearchSharingUiState(
                                consent = researchConsent,
                                enrolled = enrollmentState.enrolled,
                                installationId = enrollmentState.installationId,
                                backendConfigured = uploadApi.configured,
                                enrollmentMessage = registrationMessage,
                                existingArtifactCount = existingResearchArtifacts.intValue,
                                historicalDecision = historicalDecision,
                                uploads = uploads,
                                deletion = deletionState,
                            ),
                            onResearchUploadsEnabled = { allowed ->
                                onConsentDecision(
                                    if (allowed) {
                                        ResearchUploadConsentDecision.GRANTED
                                    } else {
                                        ResearchUploadConsentDecision.DECLINED
                                    }
                                )
                            },
                            onEnroll = registerTesterInstallation,
                            onDeleteUploadedData = {
                                runCatching { deletionCoordinator.request() }.onFailure {
                                    registrationMessage = getString(R.string.reason_deletion_failed)
                                }
                            },
                            // Queues the earlier recordings, recounts them and reports how many
                            // were queued.
                            onUploadExisting = {
                                lifecycleScope.launch {
                                    ExistingArtifactsRefresh(
                                        this@MainActivity,
                                        existingResearchArtifacts,
                                        registrationMessageState,
                                    )()
                                }
                            },
                            onFutureOnly = {
                                researchStore.setHistoricalDecision(
                                    HistoricalUploadDecision.FUTURE_ONLY
                                )
                                registrationMessage = futureOnly
                            },
                            onOpenResearchIntroduction = onboardingStore::reopenOnboarding,
                            staticCheckContent = {
                                StaticCheckScreen(
                                    controller = staticCheckController,
                                    store = staticCheckStore,
                                    exporter = staticCheckExporter,
                                    mode = experienceMode,
                                )
                            },
                            rideContent = { onOpenRide, onOpenProfile, onOpenCoverage ->
                                SensorScreen(
                                    state = sensorState,
                                    onStart = { startRide() },
                                    onStop = { stopRide() },
                                    onCheckMeasurement = { startPreflight(profile) },
                                    onCancelPreflight = {
                                        preflightChecker.cancel { preflightState = it }
                                    },
                                    preflightState = preflightState,
                                    recordingProfileIncomplete =
                                        profile.isIncomplete,
                                    experienceMode = experienceMode,
                                    recordingProfile = profile,
                                    lastRide = rideSummaries.firstOrNull(),
                                    routePreviewSource = previewSource,
                                    onOpenLastRide = onOpenRide,
                                    onOpenProfile = onOpenProfile,
                                    researchCoverage = coverageData,
                                    researchCoverageLoading = coverageLoading,
                                    researchCoverageError = coverageMessage,
                                    onOpenCoverage = onOpenCoverage,
                                    uploadsAllowed = uploadContributionVisible(researchConsent),
                                )
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * Permissions may change in system settings while the app is in the background, so they are
     * re-read here. Status refresh failures are swallowed by runCatching.
     */
    override fun onResume() {
        super.onResume()
        permissionStatus = currentLocationPermissionStatus()
        if (::researchUploadRepository.isInitialized) {
            lifecycleScope.launch {
                runCatching { researchUploadRepository.refreshServerStatuses() }
            }
        }
    }

    override fun onDestroy() {
        // Cancels any running static check before the activity is torn down.
        staticCheckController.cancel()
        super.onDestroy()
    }

    /**
     * The checks run in a fixed order: profile, storage, preflight cancellation, permissions, then
     * beginRide, either directly or via the permission callback. Failing either of the first two
     * reports through RideSessionStore and stops before anything is cancelled or requested.
     */
    private fun startRide() {
        // Loads the profile fresh from a new store instead of using the composed value, so the
        // check reflects what is saved now.
        val profileStore = RecordingProfileStore(applicationContext)
        if (profileStore.load().isIncomplete) {
            RideSessionStore.fail(
                "RECORDING_PROFILE_INCOMPLETE: Complete vehicle and phone placement " +
                    "before starting a Ride."
            )
            return
        }
        if (DeviceDiagnostics.storage(this).isCritical) {
            RideSessionStore.fail(
                "CRITICAL_STORAGE: Less than 128 MiB free; starting a raw ride could " +
                    "predictably fail."
            )
            return
        }
        // Any preflight in progress is cancelled once a ride is requested, even if the permission
        // dialog follows. A running check then shows as cancelled, not at its last countdown.
        preflightChecker.cancel { if (preflightState is PreflightState.Running) preflightState = it }
        permissionStatus = currentLocationPermissionStatus()
        // Both location permissions are requested only when neither is granted. Notifications are
        // requested only on API 33 and later. For example, on Android 13 with coarse location
        // already granted but notifications denied, the list is only POST_NOTIFICATIONS, and the
        // callback then sees APPROXIMATE and calls beginRide.
        val missingPermissions = buildList {
            if (permissionStatus == LocationPermissionStatus.NOT_GRANTED) {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        if (missingPermissions.isNotEmpty()) {
            // pendingPreflightProfile is not set on this path, so the callback resumes with
            // beginRide rather than a preflight.
            permissionLauncher.launch(missingPermissions.toTypedArray())
        } else {
            beginRide()
        }
    }

    /**
     * Refuses while a ride is active. Without location it stores the profile and asks only for
     * location; the permission callback then calls this method again with that profile.
     */
    private fun startPreflight(profile: RecordingProfile) {
        val rideState = RideSessionStore.snapshot.value.rideState
        if (
            rideState is RideState.Starting ||
            rideState is RideState.Recording ||
            rideState is RideState.Stopping
        ) {
            return
        }
        if (currentLocationPermissionStatus() == LocationPermissionStatus.NOT_GRANTED) {
            pendingPreflightProfile = profile
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                )
            )
            return
        }
        // Starts the check with location already available. Progress flows back only through the
        // callback into preflightState.
        preflightChecker.start(profile) { preflightState = it }
    }

    /**
     * requestStart returning false means the session store refused the transition, so the service
     * is not touched. A RuntimeException from starting the service is turned into a session
     * failure; other throwables propagate.
     */
    private fun beginRide() {
        if (!RideSessionStore.requestStart()) return
        try {
            RideRecordingService.start(this)
        } catch (throwable: RuntimeException) {
            RideSessionStore.fail(throwable.message ?: "Ride service could not be started.")
        }
    }

    /**
     * Mirrors beginRide: nothing happens unless requestStop accepts, and a RuntimeException from
     * stopping the service becomes a session failure.
     */
    private fun stopRide() {
        if (!RideSessionStore.requestStop()) return
        try {
            RideRecordingService.stop(this)
        } catch (throwable: RuntimeException) {
            RideSessionStore.fail(throwable.message ?: "Ride service could not be stopped.")
        }
    }

    /**
     * Fine location is checked first, so PRECISE is returned without looking at coarse location.
     * APPROXIMATE means coarse only, and NOT_GRANTED means neither.
     */
    private fun currentLocationPermissionStatus(): LocationPermissionStatus {
        val hasPrecisePermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        if (hasPrecisePermission) {
            return LocationPermissionStatus.PRECISE
        }
        val hasApproximatePermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        if (hasApproximatePermission) {
            return LocationPermissionStatus.APPROXIMATE
        }
        return LocationPermissionStatus.NOT_GRANTED
    }
}
