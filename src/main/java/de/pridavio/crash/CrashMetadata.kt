/*
 * Holds the build and platform details that the crash report prints.
 */
package de.pridavio.crash

data class CrashMetadata(
    val appVersion: String,
    val versionCode: Int,
    val sourceCommit: String,
    val sdk: Int,
)
