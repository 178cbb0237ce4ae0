/*
 * Categories of writer failure, carried by WriterFailure and WriterDiagnostics.
 */
package de.pridavio.data.recording

enum class WriterFailureType {
    RECORDING_BUFFER_FULL,
    WRITER_INPUT_CLOSED,
    DATABASE_WRITE_FAILED,
    COUNT_MISMATCH,
}
