/*
 * Robolectric test of FirstRunScreen shown on its own through showInActivity. A remembered profile
 * is replaced on each change and every saved profile is recorded in saved. The test walks the
 * steps by clicking their action buttons and checks that the vehicle and mounting steps stop with
 * their errors until their choices are made, without completing.
 */
package de.pridavio.ui.screen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import de.pridavio.R
import de.pridavio.profile.RecordingProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first-run job: the introduction walked step by step, with the profile filled on the way. */
@RunWith(RobolectricTestRunner::class)
class FirstRunScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val saved = mutableListOf<RecordingProfile>()
    private var completed = false

    /**
     * JUnit makes a new instance for each test, so saved and completed start empty every time this
     * runs.
     */
    @Before fun showScreen() = showInActivity {
        // The caller hands each saved profile back, as MainActivity does through the store.
        var profile by remember { mutableStateOf(RecordingProfile(deviceModel = "Test phone")) }
        FirstRunScreen(
            profile = profile,
            incompleteProfileDecisionRequired = true,
            onProfileChanged = { profile = it; saved += it },
            onCompleted = { completed = true },
        )
    }

    /**
     * Scrolls first because the button may lie below the visible area; onNodeWithText fails when
     * no node or more than one node matches.
     */
    private fun click(id: Int) = compose.onNodeWithText(context.getString(id)).performScrollTo().performClick()
    private fun shown(id: Int) = compose.onNodeWithText(context.getString(id)).performScrollTo().assertIsDisplayed()

    private fun fillVehicle() {
        // The first two editable fields are taken in order as manufacturer and model.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Honda")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("CB500F")
        click(R.string.onboarding_vehicle_action)
    }

    @Test fun profileStepsRefuseToGoOnWhileTheirChoicesAreMissing() {
        click(R.string.onboarding_data_action)
        click(R.string.onboarding_data_action)
        // Tries to leave the vehicle step with both fields still empty.
        click(R.string.onboarding_vehicle_action)
        shown(R.string.profile_manufacturer_error)
        // Nothing has been saved while the manufacturer is missing.
        assertEquals(emptyList<RecordingProfile>(), saved)

        fillVehicle()
        click(R.string.mount_fixed_motorcycle)
        click(R.string.onboarding_mounting_action)
        shown(R.string.profile_error_mount_position)
        shown(R.string.onboarding_mounting_explanation)
        // The vehicle step saved exactly once; choosing a mounting type without a position added
        // no save, and onCompleted never ran.
        assertEquals(1, saved.size)
        assertFalse(completed)
    }
}
