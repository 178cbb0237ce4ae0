/*
 * Checks under Robolectric that an exception escaping a worker thread reaches the installed
 * CrashExceptionHandler. The handler writes a report that CrashReportStore reads back from
 * filesDir/crash-reports, and the wrapped platform handler still gets the thread. The companion
 * installs a recording platform handler before the class runs, and each teardown restores it as
 * the default. A second test checks that an AppCompat library string resolves through that
 * library's R class.
 */
package de.pridavio

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.pridavio.crash.CrashExceptionHandler
import de.pridavio.crash.CrashReportStore
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashCaptureTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @After fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(platformHandler)

    @Test fun uncaughtErrorLeavesAReportThatTheStoreReadsBack() {
        // RoadSurfaceApplication, created from the manifest, wrapped the platform handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashExceptionHandler)
        val thread = Thread({ throw IllegalStateException("boom") }, "ride-worker")
        thread.start()
        thread.join()

        // latest() is nullable, so the !! fails the test here when no report was written.
        val report = CrashReportStore(File(context.filesDir, "crash-reports")).latest()!!
        assertTrue(report.text.contains("Thread: ride-worker"))
        assertTrue(report.text.contains("Exception: java.lang.IllegalStateException"))
        assertTrue(report.text.contains("App: 0.2.0 (6)"))
        // The wrapping handler passed the throwing thread on to the platform handler exactly once.
        assertEquals(listOf("ride-worker"), platformCalls)
    }

    @Test fun libraryResourceResolvesThroughItsR() {
        assertEquals("Navigate up", context.getString(androidx.appcompat.R.string.abc_action_bar_up_description))
    }

    companion object {
        /**
         * Shared by the class's tests and never cleared between them, so this assertion counts the
         * single uncaught exception the class raises.
         */
        val platformCalls = mutableListOf<String>()
        private val platformHandler = Thread.UncaughtExceptionHandler { thread, _ -> platformCalls += thread.name }

        // Android always has a default handler; the plain JVM does not, so the test gives one.
        @BeforeClass @JvmStatic fun installPlatformHandler() = Thread.setDefaultUncaughtExceptionHandler(platformHandler)
    }
}
