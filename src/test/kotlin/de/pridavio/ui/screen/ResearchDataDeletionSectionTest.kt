/*
 * Robolectric test of ResearchDataDeletionSection for an enrolled state whose id is "inst_42". It
 * checks that the id text is shown and can be copied to the clipboard. It also checks that
 * onRequest, counted in requests, runs only after the confirm button and not on the first action.
 */
package de.pridavio.ui.screen

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import de.pridavio.R
import de.pridavio.upload.ResearchSharingUiState
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The installation id shown and copied, and a deletion requested only after confirming. */
@RunWith(RobolectricTestRunner::class)
class ResearchDataDeletionSectionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private var requests = 0

    @Before fun showSection() = showInActivity {
        // The section is placed in a Column as its layout parent; the same id is expected in the
        // shown text and on the clipboard.
        Column { ResearchDataDeletionSection(ResearchSharingUiState(enrolled = true, installationId = "inst_42"), onRequest = { requests++ }) }
    }

    @Test fun theInstallationIdIsShownAndCopied() {
        compose.onNodeWithText(context.getString(R.string.deletion_installation_id, "inst_42")).assertExists()
        compose.onNodeWithText(context.getString(R.string.deletion_copy_id)).performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text is read back from the system clipboard service.
        assertEquals("inst_42", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test fun aDeletionIsRequestedOnlyAfterConfirming() {
        compose.onNodeWithText(context.getString(R.string.deletion_action)).performClick()
        // The first click only asks for confirmation, so the count stays at 0 until the confirm
        // button is pressed.
        assertEquals(0, requests)
        compose.onNodeWithText(context.getString(R.string.deletion_confirm)).performClick()
        assertEquals(1, requests)
    }
}
