/*
 * Builds a tester feedback email from the message, localized labels, device details and optional
 * ride context, then launches it as a mailto intent. When a crash report is attached and makes the
 * email too long, prepareEmail shortens only the crash text, using a binary search that calls
 * fitsMailto. fitsMailto, emailIntent and openEmailApp all go through mailtoUriString, so the
 * limit is measured on the same encoded URI that gets launched.
 */
package de.pridavio.feedback

import android.content.Context
import android.content.Intent
import android.net.Uri
import de.pridavio.crash.utf8Prefix
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object TesterFeedback {
    /**
     * The limit counts characters of the whole percent-encoded URI, not of the raw body, so each
     * non-ASCII UTF-8 byte costs three characters.
     */
    const val MAX_MAILTO_LENGTH = 8_000

    fun prepareEmail(
        subject: String,
        message: String,
        labels: FeedbackLabels,
        appVersion: String,
        deviceModel: String,
        androidVersion: String,
        ride: RideFeedbackContext? = null,
        crashReport: String? = null,
    ): PreparedFeedbackEmail {
        // Throws IllegalArgumentException for empty or whitespace-only messages; the subject is
        // not checked.
        require(message.isNotBlank()) { "Feedback message must not be blank." }
        // The later trimEnd removes the newline from the last appendLine, so the crash section's
        // leading blank line is the only gap.
        val body = buildString {
            appendLine(labels.testerMessage)
            appendLine("--------------------")
            appendLine(message.trim())
            appendLine()
            appendLine(labels.technicalContext)
            appendLine("--------------------")
            appendLine("${labels.appVersion}: $appVersion")
            appendLine("${labels.deviceModel}: $deviceModel")
            appendLine("${labels.androidVersion}: $androidVersion")
            if (ride != null) {
                appendLine("${labels.rideId}: ${ride.rideId}")
                appendLine("${labels.rideStatus}: ${ride.rideStatus}")
                appendLine("${labels.processingStatus}: ${ride.processingStatus}")
                appendLine("${labels.measurementQuality}: ${ride.measurementQuality}")
            }
        }.trimEnd()
        val baseEmail = PreparedFeedbackEmail(
            recipient = TESTER_FEEDBACK_EMAIL,
            subject = subject,
            body = body,
        )
        // The body without a crash report is returned even if it exceeds the limit, because only
        // crash text is ever cut.
        if (crashReport == null) return baseEmail
        val crashSection = "\n\n${labels.crashReport}\n--------------------\n"
        val fullEmail = baseEmail.copy(body = body + crashSection + crashReport)
        if (fitsMailto(fullEmail)) return fullEmail
        val truncationNote = "\n${labels.crashTruncated}"
        val crashBytes = crashReport.toByteArray(Charsets.UTF_8)
        // Binary search for the longest crash report prefix (in UTF-8 bytes) that still fits.
        var lo = 0
        var hi = crashBytes.size
        while (lo < hi) {
            // Rounding mid up keeps the loop moving when lo = mid, and each probe includes the
            // truncation note. For example, with 10 bytes: 5 fits → lo 5; 8 fails → hi 7; 6 fits →
            // lo 6; 7 fails → hi 6; the result is 6.
            val mid = (lo + hi + 1) / 2
            if (fitsMailto(
                    baseEmail.copy(
                        body = body + crashSection + utf8Prefix(crashReport, mid) + truncationNote,
                    ),
                )
            ) {
                lo = mid
            } else {
                hi = mid - 1
            }
        }
        return baseEmail.copy(
            body = body + crashSection + utf8Prefix(crashReport, lo) + truncationNote,
        )
    }

    fun fitsMailto(email: PreparedFeedbackEmail): Boolean =
        mailtoUriString(email).length <= MAX_MAILTO_LENGTH

    /**
     * URLEncoder writes spaces as '+' and literal plus signs as %2B, so this replace turns only
     * spaces into %20.
     */
    private fun encodeMailtoParam(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")

    internal fun mailtoUriString(email: PreparedFeedbackEmail): String =
        "mailto:" + encodeMailtoParam(email.recipient) +
            "?subject=" + encodeMailtoParam(email.subject) +
            "&body=" + encodeMailtoParam(email.body)

    fun emailIntent(email: PreparedFeedbackEmail): Intent {
        val uri = Uri.parse(mailtoUriString(email))
        // The extras repeat the URI's recipient, subject and body, so a mail app gets the same
        // content whether it reads the URI or the extras.
        return Intent(Intent.ACTION_SENDTO, uri).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(email.recipient))
            putExtra(Intent.EXTRA_SUBJECT, email.subject)
            putExtra(Intent.EXTRA_TEXT, email.body)
        }
    }

    fun openEmailApp(
        context: Context,
        email: PreparedFeedbackEmail,
        chooserTitle: String,
    ): Boolean {
        if (!fitsMailto(email)) return false
        val intent = emailIntent(email)
        if (intent.resolveActivity(context.packageManager) == null) return false
        context.startActivity(Intent.createChooser(intent, chooserTitle))
        return true
    }
}

const val TESTER_FEEDBACK_EMAIL = "tester-feedback@feedback.example"
