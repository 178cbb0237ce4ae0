package de.pridavio.ui.screen

import androidx.compose.runtime.MutableState

import de.pridavio.crash.CrashReport
import de.pridavio.crash.CrashReportStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Deletes all stored crash reports, records a failed delete, then reloads the latest report.
internal suspend fun deleteAllCrashesAndReload(
    crashStore: CrashReportStore,
    crashDeleteFailed: MutableState<Boolean>,
    latestCrash: MutableState<CrashReport?>
) {
    val deleted = withContext(Dispatchers.IO) { deleteAllCrashes(crashStore) }
    // Overwritten on every call, so a later successful delete clears an earlier failure.
    crashDeleteFailed.value = !deleted
    // Reloaded even after a failed delete, so the state shows whatever reports remain.
    latestCrash.value = withContext(Dispatchers.IO) { loadLatestCrash(crashStore) }
}
