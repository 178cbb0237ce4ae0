package de.pridavio

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.provider.OpenableColumns
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.Lifecycle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import de.pridavio.sensor.MotionSensor
import de.pridavio.stub.research.ResearchBackendStandIn
import java.io.File
import java.time.Duration
import java.util.zip.ZipInputStream
import kotlin.random.Random
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor

/**
 * The app's start (README): Robolectric hosts RoadSurfaceApplication and MainActivity, prints the texts
 * the screen shows and writes target/app-N.png; -Dapp.taps="A|B" does those steps in turn. The launcher
 * plays the phone's part: sensors, GPS, network, battery, a mail app, the permission dialog, services,
 * time passing, the other apps the app opens, the clipboard and a crash.
 * Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<Activity>
    private var appliedLanguage = ""
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private lateinit var sensors: List<Sensor>
    private var position: Pair<Double, Double>? = null
    private val noise = Random(7)
    private var clipboardText: CharSequence? = null
    private val toldNetworkCallbacks = mutableSetOf<ConnectivityManager.NetworkCallback>()

    companion object {
        // Android's runtime always has a default handler (it ends the process); this one prints the crash.
        // Set before the application is created, so RoadSurfaceApplication wraps it.
        @JvmStatic @BeforeClass fun defaultExceptionHandler() = Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            println("=== the app crashed on thread ${thread.name}: $error")
        }
    }

    @Test fun start() {
        phone()
        // The research server's stand-in beside the app, reached through the JVM's https proxy settings.
        ResearchBackendStandIn.start()
        // Android starts the manifest's providers with the process, Robolectric doesn't: androidx.startup's
        // provider initialises WorkManager (from its meta-data), so the app's workers run.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "de.pridavio.androidx-startup")
        open()
        settle()
        show(0, "start")
        System.getProperty("app.taps").orEmpty().split('|').filter { it.isNotBlank() }
            .forEachIndexed { index, step -> step(step); show(index + 1, "after \"$step\"") }
    }

    /** What a phone has: the five motion sensors, a mail app, a connected network, a battery that is not low. */
    private fun phone() {
        val sensorManager = app.getSystemService(SensorManager::class.java)
        sensors = MotionSensor.entries.map { ShadowSensor.newInstance(it.androidType).also(shadowOf(sensorManager)::addSensor) }
        val mail = ComponentName("org.example.mail", "org.example.mail.ComposeActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(mail)
        shadowOf(app.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto")
        })
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED, NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING,
                NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
            ).forEach { shadowOf(this).addCapability(it) }
        })
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
    }

    @Suppress("UNCHECKED_CAST")
    private fun open() {
        scenario = ActivityScenario.launch(MainActivity::class.java as Class<Activity>)
    }

    private fun step(step: String) {
        val (name, value) = step.substringBefore('=', "") to step.substringAfter('=')
        when {
            name == "gps" -> position = value.split(',').let { it[0].trim().toDouble() to it[1].trim().toDouble() }
            name == "wait" -> wait(value.toDouble())
            name == "file" -> answerPicker(File(value))
            // "Label=words" types the words into the field labelled Label.
            name.isNotEmpty() -> compose.onAllNodes(hasText(name) and hasSetTextAction())[0].performTextReplacement(value)
            (step == "Allow" || step == "Deny") && pendingPermissions() != null -> answerPermissions(step == "Allow")
            step == "leave" -> { scenario.moveToState(Lifecycle.State.CREATED); scenario.moveToState(Lifecycle.State.RESUMED) }
            step == "crash" -> crash()
            else -> {
                // Anything else is tapped, found by its text or its content description, else by a part of a text.
                val exact = compose.onAllNodes(hasText(step) or hasContentDescription(step), useUnmergedTree = true)
                val node = (if (exact.fetchSemanticsNodes().isEmpty()) compose.onAllNodes(hasText(step, substring = true), useUnmergedTree = true) else exact)[0]
                runCatching { node.performScrollTo() }
                node.performClick()
            }
        }
        settle()
        // On a device the system applies a language chosen in the app and recreates the activity.
        val language = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        if (language.isNotEmpty() && language != appliedLanguage) {
            appliedLanguage = language
            RuntimeEnvironment.setQualifiers(language)
            scenario.recreate()
            settle()
        }
    }

    /**
     * [seconds] pass on the phone's and Compose's clocks: every 20 ms an event from each sensor (a phone at
     * rest), each second a GPS fix at the current position; the app runs meanwhile.
     */
    private fun wait(seconds: Double) {
        val sensorManager = shadowOf(app.getSystemService(SensorManager::class.java))
        val start = SystemClock.uptimeMillis()
        for (tick in 1..(seconds * 50).toInt()) {
            // Drawing a frame moves the clock too, so each tick goes to its own time on the 20 ms grid.
            val behind = start + tick * 20L - SystemClock.uptimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind.coerceAtLeast(1)))
            compose.mainClock.advanceTimeBy(20)
            val now = SystemClock.elapsedRealtimeNanos()
            fun jitter() = (noise.nextFloat() - 0.5f) * 0.02f
            sensors.forEach { sensor ->
                val values = when (sensor.type) {
                    Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY -> floatArrayOf(jitter(), jitter(), 9.81f + jitter())
                    Sensor.TYPE_ROTATION_VECTOR -> floatArrayOf(jitter(), jitter(), jitter(), 1f, 0f)
                    else -> floatArrayOf(jitter(), jitter(), jitter())
                }
                sensorManager.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(now).setAccuracy(3).build(), sensor)
            }
            if (tick % 50 != 0) continue
            position?.let { (latitude, longitude) ->
                shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                    Location(LocationManager.GPS_PROVIDER).apply {
                        this.latitude = latitude; this.longitude = longitude; accuracy = 5f
                        time = System.currentTimeMillis(); elapsedRealtimeNanos = now
                    })
            }
            shadowOf(Looper.getMainLooper()).idle()
            runServices()
            tellNetworkCallbacks()
        }
    }

    /**
     * Lets the app run until it is still: the main looper, the services it starts and stops, the network
     * answers to its callbacks, and (in real time) its background work and WorkManager's workers.
     */
    private fun settle() {
        var calm = 0
        var last = ""
        val deadline = System.currentTimeMillis() + 30_000
        while (calm < 5 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            runServices()
            tellNetworkCallbacks()
            val running = WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get().size
            val now = "${screenTexts()}|${services.keys}|$running"
            calm = if (now == last && running == 0) calm + 1 else 0
            last = now
            Thread.sleep(60)
        }
    }

    /** As Android runs services: created on the first start, given each start command, destroyed when stopped. */
    private fun runServices() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            val controller = services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach { services.remove(it.key)?.destroy() }
    }

    /** The system tells each network callback of the connected network. */
    private fun tellNetworkCallbacks() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork ?: return
        val callbacks = shadowOf(connectivity).networkCallbacks
        toldNetworkCallbacks.retainAll(callbacks)
        callbacks.filter { toldNetworkCallbacks.add(it) }.forEach { callback ->
            callback.onAvailable(network)
            callback.onCapabilitiesChanged(network, connectivity.getNetworkCapabilities(network)!!)
            callback.onBlockedStatusChanged(network, false)
        }
    }

    /** Activity's own mark of a permission request that the system has not answered yet. */
    private val permissionRequestOpen = Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }

    private fun pendingPermissions(): Array<String>? {
        var pending: Array<String>? = null
        scenario.onActivity { activity ->
            if (permissionRequestOpen.getBoolean(activity)) pending = shadowOf(activity).lastRequestedPermission.requestedPermissions
        }
        return pending
    }

    /** As the system permission dialog's buttons: grants or refuses what was asked, then reports the result. */
    private fun answerPermissions(allow: Boolean) = scenario.onActivity { activity ->
        val request = shadowOf(activity).lastRequestedPermission
        if (allow) shadowOf(app).grantPermissions(*request.requestedPermissions) else shadowOf(app).denyPermissions(*request.requestedPermissions)
        permissionRequestOpen.setBoolean(activity, false)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (allow) 0 else -1 })
    }

    private var pendingPicker: Intent? = null

    /** The document picker returns the chosen file. */
    private fun answerPicker(file: File) {
        val request = checkNotNull(pendingPicker) { "no document picker is open" }
        pendingPicker = null
        scenario.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile))) }
    }

    /** An uncaught exception on a background thread ends the app; then it is opened again. */
    private fun crash() {
        Thread({ throw IllegalStateException("crash step") }, "crash-step").apply { start(); join() }
        scenario.close()
        services.clear()
        open()
        settle()
    }

    private fun screenTexts(): List<String> {
        val fields = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().associate { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString { it.text } to
                node.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        }
        return compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            .map { text -> fields[text]?.takeIf { it.isNotEmpty() }?.let { "$text: $it" } ?: text }
    }

    private fun show(index: Int, title: String) {
        println("=== screen $index, $title")
        screenTexts().forEach { println("  $it") }
        pendingPermissions()?.let { println("  [permission dialog: ${it.joinToString { p -> p.substringAfterLast('.') }} (Allow or Deny)]") }
        otherApps()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text
        if (clip != null && clip != clipboardText) println("  [clipboard: $clip]")
        clipboardText = clip
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/app-$index.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  (picture: ${file.path})")
        }
    }

    /** Each activity the app started for another app, as that app receives it. */
    private fun otherApps() {
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            if (started.component?.packageName == app.packageName || started.action == "android.content.pm.action.REQUEST_PERMISSIONS") continue
            if (started.action == Intent.ACTION_OPEN_DOCUMENT) pendingPicker = started
            val intent = if (started.action == Intent.ACTION_CHOOSER) started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! else started
            val chooser = if (intent === started) "" else " (chooser \"${started.getCharSequenceExtra(Intent.EXTRA_TITLE)}\")"
            println("  [opens another app$chooser: ${intent.action}" + listOfNotNull(
                intent.type?.let { "type $it" }, intent.data?.let { "data $it" },
                intent.getStringExtra(Intent.EXTRA_SUBJECT)?.let { "subject \"$it\"" },
                intent.getStringExtra(Intent.EXTRA_TEXT)?.let { "text \"$it\"" },
                intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.let { "types ${it.joinToString()}" },
            ).joinToString("") { ", $it" } + "]")
            if (started.action == Intent.ACTION_OPEN_DOCUMENT) println("  [document picker: answer with file=PATH]")
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let { uri ->
                val name = app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
                val entries = app.contentResolver.openInputStream(uri)!!.use { input ->
                    ZipInputStream(input).let { zip -> generateSequence { zip.nextEntry?.name }.toList() }
                }
                println("  [shared file $name: ${entries.joinToString()}]")
            }
        }
    }
}
