/*
 * Carries an error code, an optional HTTP status, and a transient flag that decides retries.
 */
package de.pridavio.upload

class ResearchApiException(
    val errorCode: String,
    val httpStatus: Int? = null,
    val transient: Boolean,
    cause: Throwable? = null,
) : Exception(errorCode, cause)
