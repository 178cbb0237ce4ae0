/*
 * Runs a ride through the stored-data path under Robolectric. storeRide writes it the way the
 * recording service does, and the tests read it back through RideHistorySource and export it with
 * RideExporter. They also check that a ride still recording is refused for export, and that a
 * hand-made version 1 database file opens through the migrations. All tests go through
 * RoadSurfaceDatabase.getInstance, so the singleton is dropped before and after each one. Without
 * that, a database bound to an earlier test's files directory would be reused.
 */
package de.pridavio.history

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import de.pridavio.data.local.RoadSurfaceDatabase
import de.pridavio.dropDatabaseSingleton
import de.pridavio.data.local.createRecordingRide
import de.pridavio.data.local.toEntity
import de.pridavio.export.ExportCounts
import de.pridavio.export.RideExportException
import de.pridavio.export.RideExporter
import de.pridavio.location.LocationReading
import de.pridavio.profile.RecordingContext
import de.pridavio.sensor.MotionSensor
import de.pridavio.sensor.SensorReading
import java.util.zip.ZipFile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoredRideTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before @After fun dropSingleton() = dropDatabaseSingleton()

    /** Stores a ride as the recording service does: RECORDING row, sample batches, then finalized. */
    private suspend fun storeRide(database: RoadSurfaceDatabase, id: String = "ride-1", finish: Boolean = true) {
        // The ride starts at monotonic time 1 000 ns; every sample time below lies after it, and
        // finalizeRide ends the ride at 3 000 ns.
        database.rideDao().insert(createRecordingRide(id, 1_700_000_000_000, 1_000, "0.2.0", RecordingContext(deviceModel = "Pixel")))
        // The accelerometer reading has three values and the gyroscope reading four, so the export
        // must pad different numbers of empty value columns.
        database.sensorSampleDao().insertAll(listOf(
            SensorReading(MotionSensor.ACCELEROMETER, listOf(0.1f, 9.8f, -0.2f), 1_500, null, 3),
            SensorReading(MotionSensor.GYROSCOPE, listOf(0.01f, 0.02f, 0.03f, 0.5f), 1_600, null, 2),
        ).map { it.toEntity(id) })
        // The second fix leaves speed, speed accuracy, horizontal accuracy and provider null and
        // is mocked, which produces the empty fields and true flag in the location CSV.
        database.locationSampleDao().insertAll(listOf(
            LocationReading(48.1, 11.5, 5.0f, null, 3.5f, 1_700_000_000_500, 1_550, null, "gps", false),
            LocationReading(48.2, 11.6, null, null, null, 1_700_000_001_500, 2_550, 12.5, null, true),
        ).map { it.toEntity(id) })
        // Without finalizeRide the row keeps its RECORDING status, which
        // activeRecordingIsNotExported depends on by passing finish = false.
        if (finish) database.rideDao().finalizeRide(id, "COMPLETED", 1_700_000_002_000, 3_000, "USER_STOPPED")
    }

    @Test fun storedRideShowsInHistoryAndDetails() = runBlocking {
        val database = RoadSurfaceDatabase.getInstance(context)
        storeRide(database)
        val source = RideHistorySource(database)

        val summary = source.rideSummaries.first().single()
        assertEquals(listOf("ride-1", "COMPLETED", "Pixel"), listOf(summary.rideId, summary.status, summary.deviceModel))
        // Duration is the monotonic end minus start: 3 000 − 1 000 = 2 000 ns.
        assertEquals(listOf(2L, 2L, 2_000L), listOf(summary.sensorSampleCount, summary.locationSampleCount, summary.honestDurationNanos))

        // Details repeat the summary, and add per-type sample counts (types 1 and 4, one sample
        // each) and the monotonic times of the first and last fix.
        val details = source.observeRideDetails("ride-1").first()!!
        assertEquals(summary, details.summary)
        assertEquals(listOf(SensorTypeCount(1, 1), SensorTypeCount(4, 1)), details.sensorTypeCounts)
        assertEquals(1_550L to 2_550L, details.firstLocationElapsedRealtimeNanos to details.lastLocationElapsedRealtimeNanos)
        // An unknown ride id yields null rather than an error.
        assertEquals(null, source.observeRideDetails("missing").first())
    }

    @Test fun exportIsZipOfManifestAndStoredSamples() = runBlocking {
        val database = RoadSurfaceDatabase.getInstance(context)
        storeRide(database)

        val result = RideExporter(context, database).export("ride-1")
        // Two sensor rows and two location rows, matching what storeRide inserted.
        assertEquals(ExportCounts(2, 2), result.exportedCounts)
        ZipFile(result.file).use { zip ->
            assertEquals(listOf("manifest.json", "sensor_samples.csv", "location_samples.csv"), zip.entries().toList().map { it.name })
            fun text(name: String) = zip.getInputStream(zip.getEntry(name)).reader().readText()
            // The sensor CSV ends lines with CRLF, leaves value slots beyond valueCount empty, and
            // numbers sample ids from 1 in insertion order.
            assertEquals(
                "sample_id,ride_id,sensor_type,monotonic_timestamp_nanos,value_count,value_0,value_1,value_2,value_3,value_4,accuracy,accuracy_semantics\r\n" +
                    "1,ride-1,1,1500,3,0.1,9.8,-0.2,,,3,ANDROID_SENSOR_STATUS\r\n" +
                    "2,ride-1,4,1600,4,0.01,0.02,0.03,0.5,,2,ANDROID_SENSOR_STATUS\r\n",
                text("sensor_samples.csv"),
            )
            // Splitting on CRLF and dropping the header and the empty string after the final line
            // end leaves only the data rows; null fields come out empty.
            assertEquals(
                listOf(
                    "1,ride-1,48.1,11.5,5.0,,3.5,1700000000500,1550,,gps,false",
                    "2,ride-1,48.2,11.6,,,,1700000001500,2550,12.5,,true",
                ),
                text("location_samples.csv").split("\r\n").drop(1).dropLast(1),
            )
            // The manifest names the ride and its status, and its counts agree with the rows in
            // the two CSVs.
            val manifest = JSONObject(text("manifest.json"))
            assertEquals(listOf("ride-1", "COMPLETED", 2L, 2L), listOf(
                manifest.getString("rideId"), manifest.getString("rideStatus"),
                manifest.getLong("sensorSampleCount"), manifest.getLong("locationSampleCount"),
            ))
        }
    }

    @Test fun activeRecordingIsNotExported() = runBlocking {
        val database = RoadSurfaceDatabase.getInstance(context)
        storeRide(database, "ride-2", finish = false)
        // export is suspending, so it runs in a nested runBlocking inside the lambda that
        // assertThrows expects.
        val error = assertThrows(RideExportException::class.java) { runBlocking { RideExporter(context, database).export("ride-2") } }
        assertEquals("Active recording cannot be exported.", error.message)
    }

    @Test fun versionOneDatabaseOpensThroughMigrations() = runBlocking {
        // The version 1 file: rides before the device/vehicle columns, and the two sample tables.
        val file = context.getDatabasePath(RoadSurfaceDatabase.DATABASE_NAME).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                "CREATE TABLE `rides` (`id` TEXT NOT NULL, `startedAtEpochMillis` INTEGER NOT NULL, `startedElapsedRealtimeNanos` INTEGER NOT NULL, `endedAtEpochMillis` INTEGER, `endedElapsedRealtimeNanos` INTEGER, `status` TEXT NOT NULL, `stopReason` TEXT, `appVersion` TEXT NOT NULL, `captureSchemaVersion` INTEGER NOT NULL, PRIMARY KEY(`id`))",
                "CREATE TABLE `sensor_samples` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rideId` TEXT NOT NULL, `sensorType` INTEGER NOT NULL, `eventTimestampNanos` INTEGER NOT NULL, `valueCount` INTEGER NOT NULL, `value0` REAL NOT NULL, `value1` REAL NOT NULL, `value2` REAL NOT NULL, `value3` REAL, `value4` REAL, `accuracy` INTEGER NOT NULL, FOREIGN KEY(`rideId`) REFERENCES `rides`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                "CREATE INDEX `index_sensor_samples_rideId_sensorType_eventTimestampNanos` ON `sensor_samples` (`rideId`, `sensorType`, `eventTimestampNanos`)",
                "CREATE TABLE `location_samples` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rideId` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `speedMetersPerSecond` REAL, `speedAccuracyMetersPerSecond` REAL, `horizontalAccuracyMeters` REAL, `epochTimeMillis` INTEGER NOT NULL, `elapsedRealtimeNanos` INTEGER NOT NULL, `elapsedRealtimeUncertaintyNanos` REAL, `provider` TEXT, `isMock` INTEGER NOT NULL, FOREIGN KEY(`rideId`) REFERENCES `rides`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                "CREATE INDEX `index_location_samples_rideId_elapsedRealtimeNanos` ON `location_samples` (`rideId`, `elapsedRealtimeNanos`)",
                "INSERT INTO rides VALUES ('old-ride', 1000, 2000, 3000, 4000, 'COMPLETED', 'USER_STOPPED', '0.1.0', 1)",
                "INSERT INTO sensor_samples (rideId, sensorType, eventTimestampNanos, valueCount, value0, value1, value2, accuracy) VALUES ('old-ride', 1, 2500, 3, 0.1, 0.2, 9.8, 3)",
            ).forEach(db::execSQL)
            // Room reads SQLite's user_version to decide which migrations to run; version 1 makes
            // all of them apply.
            db.version = 1
        }

        val database = RoadSurfaceDatabase.getInstance(context)
        val summary = RideHistorySource(database).rideSummaries.first().single()
        // The device and vehicle columns added by migration read as UNKNOWN for the old ride.
        assertEquals(listOf("old-ride", "UNKNOWN", "UNKNOWN"), listOf(summary.rideId, summary.deviceModel, summary.vehicleType))
        assertEquals(1L, summary.sensorSampleCount)
        // The research upload table exists after migration and holds no row for the old ride.
        assertEquals(0, database.researchUploadDao().countForSource("RIDE_EXPORT", "old-ride"))
    }
}
