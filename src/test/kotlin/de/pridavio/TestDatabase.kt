package de.pridavio

import de.pridavio.data.local.RoadSurfaceDatabase

/**
 * RoadSurfaceDatabase.getInstance keeps one database per process, while Robolectric gives each test its
 * own files directory and closes its connections after the test: tests drop it before and after.
 */
fun dropDatabaseSingleton() = RoadSurfaceDatabase::class.java.getDeclaredField("instance").run {
    isAccessible = true
    (get(null) as RoadSurfaceDatabase?)?.close()
    set(null, null)
}
