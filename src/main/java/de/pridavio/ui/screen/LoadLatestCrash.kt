package de.pridavio.ui.screen

import de.pridavio.crash.CrashReport
import de.pridavio.crash.CrashReportStore

/**
 * Runs in the caller's context; deleteAllCrashesAndReload moves it onto the IO dispatcher.
 */
internal suspend fun loadLatestCrash(
    crashStore: CrashReportStore
): CrashReport? {
    return crashStore.latest()
}
