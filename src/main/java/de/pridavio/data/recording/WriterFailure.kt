/*
 * Pairs a failure category with a message describing it.
 */
package de.pridavio.data.recording

data class WriterFailure(
    val type: WriterFailureType,
    val message: String,
)
