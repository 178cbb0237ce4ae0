/*
 * Checks under Robolectric that the app's strings resolve correctly. It covers positional format
 * arguments in English, the same keys under the German qualifier, plural forms picked by count,
 * and a few generated resource IDs that must keep fixed values. Every test reads resources through
 * the application context.
 */
package de.pridavio

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class StringResourcesTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test fun formattedStringResolvesInEnglish() {
        assertEquals("Sensor samples: 120 received / 118 saved", context.getString(R.string.capture_writer_counts, 120L, 118L))
        assertEquals("Free storage: 1536 MiB · Thermal: NONE", context.getString(R.string.capture_storage_thermal, 1536L, "NONE"))
    }

    @Test @Config(qualifiers = "de")
    fun sameStringsResolveInGerman() {
        assertEquals("Sensorwerte: 120 empfangen / 118 gespeichert", context.getString(R.string.capture_writer_counts, 120L, 118L))
        // getQuantityString takes the count twice: first to choose the plural form, then as the
        // format argument that prints the number.
        assertEquals("3 Uploads warten", context.resources.getQuantityString(R.plurals.uploads_waiting, 3, 3))
    }

    @Test fun pluralPicksItsFormByCount() {
        assertEquals("1 upload waiting", context.resources.getQuantityString(R.plurals.uploads_waiting, 1, 1))
        assertEquals("4 uploads waiting", context.resources.getQuantityString(R.plurals.uploads_waiting, 4, 4))
    }

    @Test fun firstCommitIdsStayPinned() {
        val res = context.resources
        // getIdentifier looks a resource up by name and type, so comparing its result with fixed
        // IDs fails if ID assignment for these names shifts.
        assertEquals(0x7f0d001b, res.getIdentifier("activity_color_boundary", "string", context.packageName))
        assertEquals(0x7f0c0009, res.getIdentifier("uploads_waiting", "plurals", context.packageName))
        assertEquals(0x7f0e010e, R.style.Theme_PridaVio)
    }
}
