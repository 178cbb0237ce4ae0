/*
 * Three severity levels for live capture health, from HEALTHY up to CRITICAL.
 */
package de.pridavio.diagnostics

enum class CaptureHealthLevel { HEALTHY, WARNING, CRITICAL }
