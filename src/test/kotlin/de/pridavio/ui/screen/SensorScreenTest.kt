/*
 * Robolectric test of SensorScreen in developer mode, with every motion sensor available and the
 * profile marked incomplete. It checks that the warning shows while "Start ride" still calls
 * onStart exactly once.
 */
package de.pridavio.ui.screen

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import de.pridavio.sensor.MotionSensor
import de.pridavio.sensor.SensorAvailability
import de.pridavio.settings.AppExperienceMode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The developer home, whose start MainActivity hands on as it does the user home's. */
@RunWith(RobolectricTestRunner::class)
class SensorScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun incompleteProfileWarnsButStillStartsARide() {
        var starts = 0
        showInActivity {
            SensorScreen(
                state = SensorScreenState(MotionSensor.entries.map { SensorAvailability(it, true, "Test sensor") }),
                onStart = { starts++ },
                onStop = {},
                recordingProfileIncomplete = true,
                experienceMode = AppExperienceMode.DEVELOPER,
            )
        }
        // A substring match, so the warning may sit inside longer text.
        compose.onNodeWithText("Recording profile is incomplete.", substring = true).assertExists()
        // Scrolled into view first, since the warning can push the button below the visible area.
        compose.onNodeWithText("Start ride").performScrollTo().performClick()
        assertEquals(1, starts)
    }
}
