/*
 * Installs a crash-reporting default uncaught-exception handler at application start, before
 * super.onCreate runs. The CrashExceptionHandler receives the previous default handler plus a
 * callback that writes a formatted report with time, build metadata, thread name and error into
 * filesDir/crash-reports. runCatching swallows any setup failure so startup continues.
 */
package de.pridavio

import android.app.Application
import android.os.Build
import de.pridavio.crash.CrashExceptionHandler
import de.pridavio.crash.CrashMetadata
import de.pridavio.crash.CrashReportFormatter
import de.pridavio.crash.CrashReportStore
import java.io.File
import java.time.Instant

class RoadSurfaceApplication : Application() {
    override fun onCreate() {
        runCatching {
            val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            // Skips installation when no default handler exists or one of ours is already
            // installed, so handlers are never stacked.
            if (previousHandler != null && previousHandler !is CrashExceptionHandler) {
                val store = CrashReportStore(File(filesDir, "crash-reports"))
                // The field may be absent from BuildConfig, so it is looked up reflectively.
                val sourceCommit = runCatching {
                    BuildConfig::class.java.getField("SOURCE_COMMIT").get(null) as String
                }.getOrDefault("unknown")
                // Metadata is built once here, so every report carries startup values, and only
                // the timestamp is taken at crash time.
                val metadata = CrashMetadata(
                    appVersion = BuildConfig.VERSION_NAME,
                    versionCode = BuildConfig.VERSION_CODE,
                    sourceCommit = sourceCommit,
                    sdk = Build.VERSION.SDK_INT,
                )
                Thread.setDefaultUncaughtExceptionHandler(
                    CrashExceptionHandler(previousHandler) { thread, error ->
                        store.write(
                            CrashReportFormatter.format(
                                at = Instant.now(),
                                metadata = metadata,
                                threadName = thread.name,
                                error = error,
                            ),
                        )
                    },
                )
            }
        }
        super.onCreate()
    }
}
