/*
 * Bundles a finished feedback email; the attachment count defaults to zero.
 */
package de.pridavio.feedback

data class PreparedFeedbackEmail(
    val recipient: String,
    val subject: String,
    val body: String,
    val attachmentCount: Int = 0,
)
