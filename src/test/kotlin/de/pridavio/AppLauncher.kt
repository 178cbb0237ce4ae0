package de.pridavio

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import de.pridavio.stub.research.ResearchBackendStandIn
import java.io.File
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): Robolectric hosts RoadSurfaceApplication and MainActivity, prints the texts
 * the screen shows and writes target/app-N.png; -Dapp.taps="A|B" taps those texts in turn.
 * Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()
    private var appliedLanguage = ""

    @Test fun start() {
        // The research server's stand-in beside the app, reached through the JVM's https proxy settings.
        ResearchBackendStandIn.start()
        // Android starts the manifest's providers with the process, Robolectric doesn't: androidx.startup's
        // provider initialises WorkManager (from its meta-data), so the app's workers run.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "de.pridavio.androidx-startup")
        val activityClass = runCatching { Class.forName("de.pridavio.MainActivity") }.getOrNull()
            ?: return fail("MainActivity is not built yet: it is still on pom.xml's exclusion list")
        @Suppress("UNCHECKED_CAST")
        val scenario = ActivityScenario.launch(activityClass as Class<Activity>)
        show(scenario, 0, "start")
        System.getProperty("app.taps").orEmpty().split('|').filter { it.isNotBlank() }
            .forEachIndexed { index, text ->
                // "Label=words" types the words into the field labelled Label; anything else is
                // tapped, found by its text or its content description.
                val field = text.substringBefore('=', "")
                if (field.isNotEmpty()) {
                    compose.onAllNodes(hasText(field) and hasSetTextAction())[0].performTextReplacement(text.substringAfter('='))
                } else {
                    val node = compose.onAllNodes(hasText(text) or hasContentDescription(text), useUnmergedTree = true)[0]
                    runCatching { node.performScrollTo() }
                    node.performClick()
                }
                // On a device the system applies a language chosen in the app and recreates the activity.
                val language = AppCompatDelegate.getApplicationLocales().toLanguageTags()
                if (language.isNotEmpty() && language != appliedLanguage) {
                    appliedLanguage = language
                    RuntimeEnvironment.setQualifiers(language)
                    scenario.recreate()
                }
                show(scenario, index + 1, "after \"$text\"")
            }
    }

    private fun show(scenario: ActivityScenario<Activity>, index: Int, title: String) {
        compose.waitForIdle()
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("=== screen $index, $title ===")
        texts.forEach { println("  $it") }
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/app-$index.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  (picture: ${file.path})")
        }
    }
}
