/*
 * Checks that TesterFeedback.prepareEmail builds a feedback mail from a message, labelled app,
 * device and ride context, and an optional crash report. It also checks that emailIntent wraps the
 * mail in an ACTION_SENDTO mailto intent. The tests decode the mailto URI back into recipient and
 * body, and cover the refusal of a blank message and the cut of a report that is too long.
 */
package de.pridavio.feedback

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TesterFeedbackTest {
    private val labels = FeedbackLabels("Message", "Context", "App", "Device", "Android", "Ride", "Status", "Processing", "Quality")
    private val ride = RideFeedbackContext("ride-1", "COMPLETED", "Uploaded", "Good")

    private fun prepare(message: String, crash: String?) =
        TesterFeedback.prepareEmail("Feedback", message, labels, "0.2.0", "Pixel", "Android 15", ride, crash)

    @Test fun rideFeedbackWithCrashReportBecomesAMailto() {
        // The surrounding spaces are trimmed away, and the plus sign has to come through URI
        // encoding unchanged, as the body check below confirms.
        val intent = TesterFeedback.emailIntent(prepare("  Bumps on Main St. + missing  ", "Exception: boom"))
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        val uri = intent.data!!
        assertEquals("mailto", uri.scheme)
        // The scheme-specific part is the recipient, then '?', then the encoded query; decoding
        // everything after &body= yields the plain body text.
        val (recipient, query) = uri.encodedSchemeSpecificPart.split('?')
        assertEquals(TESTER_FEEDBACK_EMAIL, Uri.decode(recipient))
        val body = Uri.decode(query.substringAfter("&body="))
        listOf("Bumps on Main St. + missing", "Ride: ride-1", "Status: COMPLETED", "Processing: Uploaded", "Quality: Good",
            "App: 0.2.0", "${labels.crashReport}\n--------------------\nException: boom").forEach {
            assertTrue(it, body.contains(it))
        }
    }

    @Test fun blankMessageIsRefusedAndAnOversizedCrashReportIsCutToFit() {
        assertThrows(IllegalArgumentException::class.java) { prepare(" \n ", null) }
        // Ten thousand non-ASCII characters make the report too long for a mailto URI, so it is
        // cut and the body ends with the truncation label after the last kept character.
        val email = prepare("Crash", "é".repeat(10_000))
        assertTrue(TesterFeedback.fitsMailto(email))
        assertTrue(email.body.endsWith("é\n${labels.crashTruncated}"))
    }
}
