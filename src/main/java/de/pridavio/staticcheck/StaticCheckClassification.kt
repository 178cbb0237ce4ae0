/*
 * Overall verdict levels a static-check run can receive.
 */
package de.pridavio.staticcheck

enum class StaticCheckClassification {
    PASS,
    PASS_WITH_WARNINGS,
    REVIEW_RECOMMENDED,
    INVALID_TEST
}
