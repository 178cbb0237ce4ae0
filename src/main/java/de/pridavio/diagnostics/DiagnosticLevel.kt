/*
 * Three grades, from GOOD through WARNING to PROBLEM.
 */
package de.pridavio.diagnostics

enum class DiagnosticLevel { GOOD, WARNING, PROBLEM }
