package de.pridavio

import androidx.core.content.FileProvider
import de.pridavio.data.local.RoadSurfaceDatabase

// Process-wide caches that outlive a Robolectric test, while each test has its own files directory.

/** RoadSurfaceDatabase.getInstance keeps one database; Robolectric closes its connections after a test. */
fun dropDatabaseSingleton() = RoadSurfaceDatabase::class.java.getDeclaredField("instance").run {
    isAccessible = true
    (get(null) as RoadSurfaceDatabase?)?.close()
    set(null, null)
}

/** FileProvider keeps each authority's roots from the files directory it saw first. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
