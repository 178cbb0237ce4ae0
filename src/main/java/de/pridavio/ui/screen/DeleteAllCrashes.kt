package de.pridavio.ui.screen

import de.pridavio.crash.CrashReportStore

/**
 * Passes the store's result through; deleteAllCrashesAndReload treats false as a failed delete.
 */
internal suspend fun deleteAllCrashes(crashStore: CrashReportStore): Boolean {
    return crashStore.deleteAll()
}
