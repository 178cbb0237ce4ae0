package de.pridavio.feedback

/**
 * Recipient of every prepared feedback email, encoded into the mailto URI.
 */
const val TESTER_FEEDBACK_EMAIL = "tester-feedback@feedback.example"
