/*
 * Lists three choices: undecided, future uploads only, or backfill accepted.
 */
package de.pridavio.upload

enum class HistoricalUploadDecision {
    UNDECIDED,
    FUTURE_ONLY,
    BACKFILL_ACCEPTED,
}
