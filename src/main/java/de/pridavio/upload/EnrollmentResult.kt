/*
 * Pairs an installation id with its token as one immutable value.
 */
package de.pridavio.upload

data class EnrollmentResult(
    val installationId: String,
    val installationToken: String,
)
