package de.pridavio.ui.screen

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.pridavio.sensor.MotionSensor
import de.pridavio.sensor.SensorAvailability
import de.pridavio.settings.AppExperienceMode
import de.pridavio.ui.theme.PridaVioTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The developer home, whose start MainActivity hands on as it does the user home's. */
@RunWith(RobolectricTestRunner::class)
class SensorScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun incompleteProfileWarnsButStillStartsARide() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        var starts = 0
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { activity ->
            activity.setContent {
                PridaVioTheme {
                    SensorScreen(
                        state = SensorScreenState(MotionSensor.entries.map { SensorAvailability(it, true, "Test sensor") }),
                        onStart = { starts++ },
                        onStop = {},
                        recordingProfileIncomplete = true,
                        experienceMode = AppExperienceMode.DEVELOPER,
                    )
                }
            }
        }
        compose.onNodeWithText("Recording profile is incomplete.", substring = true).performScrollTo()
        compose.onNodeWithText("Start ride").performScrollTo().performClick()
        assertEquals(1, starts)
    }
}
