/*
 * Defines the Room database that holds rides, sensor and location samples, per-ride diagnostics,
 * static sensor checks, research overlays and research uploads, and hands out one shared instance
 * per process. getInstance builds that instance lazily and registers the migration chain, so a
 * file created at any version from 1 to 7 is upgraded one step at a time to version 8 before first
 * use. Each migration adds columns, tables and indexes in raw SQL. After the migrations run, Room
 * checks the result against the entity definitions.
 */
package de.pridavio.data.local

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import de.pridavio.data.local.dao.LocationSampleDao
import de.pridavio.data.local.dao.ResearchUploadDao
import de.pridavio.data.local.dao.RideDao
import de.pridavio.data.local.dao.RideDiagnosticsDao
import de.pridavio.data.local.dao.RideResearchOverlayDao
import de.pridavio.data.local.dao.RideSensorMetadataDao
import de.pridavio.data.local.dao.SensorDeliveryDiagnosticDao
import de.pridavio.data.local.dao.SensorSampleDao
import de.pridavio.data.local.dao.StaticSensorCheckDao
import de.pridavio.data.local.entity.LocationSampleEntity
import de.pridavio.data.local.entity.ResearchUploadEntity
import de.pridavio.data.local.entity.RideDiagnosticsEntity
import de.pridavio.data.local.entity.RideEntity
import de.pridavio.data.local.entity.RideResearchOverlayEntity
import de.pridavio.data.local.entity.RideResearchOverlayWindowEntity
import de.pridavio.data.local.entity.RideSensorMetadataEntity
import de.pridavio.data.local.entity.SensorDeliveryDiagnosticEntity
import de.pridavio.data.local.entity.SensorSampleEntity
import de.pridavio.data.local.entity.StaticSensorCheckEntity
import de.pridavio.data.local.entity.StaticSensorCheckMetricEntity
import de.pridavio.data.local.entity.StaticSensorCheckSensorResultEntity

/**
 * Raising version means adding the next Migration and registering it in getInstance. No
 * destructive fallback is configured, so Room throws when it opens an older file that has no
 * migration path. exportSchema lets Room write each version's schema as JSON when a schema
 * location is set in the build.
 */
@Database(
    entities = [
        RideEntity::class,
        SensorSampleEntity::class,
        LocationSampleEntity::class,
        RideSensorMetadataEntity::class,
        RideDiagnosticsEntity::class,
        SensorDeliveryDiagnosticEntity::class,
        StaticSensorCheckEntity::class,
        StaticSensorCheckSensorResultEntity::class,
        StaticSensorCheckMetricEntity::class,
        RideResearchOverlayEntity::class,
        RideResearchOverlayWindowEntity::class,
        ResearchUploadEntity::class,
    ],
    version = 8,
    exportSchema = true,
)
/**
 * Room generates the implementation of this class and of each abstract DAO accessor, and callers
 * obtain it through getInstance.
 */
abstract class RoadSurfaceDatabase : RoomDatabase() {
    abstract fun rideDao(): RideDao
    abstract fun sensorSampleDao(): SensorSampleDao
    abstract fun locationSampleDao(): LocationSampleDao
    abstract fun rideSensorMetadataDao(): RideSensorMetadataDao
    abstract fun rideDiagnosticsDao(): RideDiagnosticsDao
    abstract fun sensorDeliveryDiagnosticDao(): SensorDeliveryDiagnosticDao
    abstract fun staticSensorCheckDao(): StaticSensorCheckDao
    abstract fun rideResearchOverlayDao(): RideResearchOverlayDao
    abstract fun researchUploadDao(): ResearchUploadDao

    companion object {
        /**
         * This capture layout version is stamped into new rides. It is separate from the Room
         * schema version (6 here against 8), so migrations do not change it and changing it
         * triggers no migration.
         */
        const val CAPTURE_SCHEMA_VERSION = 6

        /**
         * This is the SQLite file name. Changing it makes Room open a new, empty file instead of
         * the existing data.
         */
        const val DATABASE_NAME = "road-surface.db"

        /**
         * The field is volatile, so a thread that reads instance outside the lock sees a fully
         * built database once another thread has assigned it.
         */
        @Volatile
        private var instance: RoadSurfaceDatabase? = null

        /**
         * Gives rides the device and mounting description. Rows recorded before version 2 get
         * 'UNKNOWN' in all six columns.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite's ALTER TABLE adds one column per statement, hence the loop. A NOT NULL
                // column can only be added together with a non-null default, which is why every
                // statement carries DEFAULT 'UNKNOWN'.
                listOf(
                    "deviceModel",
                    "motorcycleManufacturer",
                    "motorcycleModel",
                    "mountingType",
                    "mountPosition",
                    "vibrationDamper",
                ).forEach { column ->
                    db.execSQL(
                        "ALTER TABLE rides ADD COLUMN `$column` TEXT NOT NULL DEFAULT 'UNKNOWN'",
                    )
                }
            }
        }

        /**
         * Creates two per-ride child tables. Existing data is untouched, so older rides simply
         * have no rows in them.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The composite key allows one descriptor row per sensor type per ride, and ON
                // DELETE CASCADE removes those rows together with their ride.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `ride_sensor_metadata` (
                        `rideId` TEXT NOT NULL,
                        `sensorType` INTEGER NOT NULL,
                        `name` TEXT NOT NULL,
                        `vendor` TEXT NOT NULL,
                        `version` INTEGER NOT NULL,
                        `resolution` REAL NOT NULL,
                        `maximumRange` REAL NOT NULL,
                        `minimumDelayMicroseconds` INTEGER NOT NULL,
                        `maximumDelayMicroseconds` INTEGER NOT NULL,
                        `reportingMode` INTEGER NOT NULL,
                        `fifoReservedEventCount` INTEGER NOT NULL,
                        `fifoMaximumEventCount` INTEGER NOT NULL,
                        `wakeUpSensor` INTEGER NOT NULL,
                        PRIMARY KEY(`rideId`, `sensorType`),
                        FOREIGN KEY(`rideId`) REFERENCES `rides`(`id`)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent(),
                )
                // Index names follow Room's index_<table>_<columns> pattern. Room compares the
                // migrated tables, columns and indexes with the entities and throws on any
                // difference, so this SQL must stay in step with the entity annotations.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_ride_sensor_metadata_rideId` " +
                        "ON `ride_sensor_metadata` (`rideId`)",
                )

                // rideId is the whole primary key, so a ride holds at most one diagnostics row.
                // writerErrorType is the only nullable column.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `ride_diagnostics` (
                        `rideId` TEXT NOT NULL,
                        `measurementQuality` TEXT NOT NULL,
                        `measurementQualityReasonCodes` TEXT NOT NULL,
                        `mountingInstability` TEXT NOT NULL,
                        `maxQueueDepth` INTEGER NOT NULL,
                        `queueCapacity` INTEGER NOT NULL,
                        `sensorBatchesWritten` INTEGER NOT NULL,
                        `locationBatchesWritten` INTEGER NOT NULL,
                        `largestSensorBatch` INTEGER NOT NULL,
                        `largestLocationBatch` INTEGER NOT NULL,
                        `writerErrorType` TEXT,
                        `startThermalStatus` TEXT NOT NULL,
                        `maximumThermalStatus` TEXT NOT NULL,
                        `endThermalStatus` TEXT NOT NULL,
                        `minimumFreeStorageBytes` INTEGER NOT NULL,
                        PRIMARY KEY(`rideId`),
                        FOREIGN KEY(`rideId`) REFERENCES `rides`(`id`)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent(),
                )
            }
        }

        /**
         * Widens the vehicle description beyond motorcycles and keeps the motorcycle columns,
         * which createRecordingRide still fills.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The three ADD COLUMN statements must run before the UPDATE below, which writes
                // these columns.
                db.execSQL(
                    "ALTER TABLE rides ADD COLUMN vehicleType TEXT NOT NULL DEFAULT 'UNKNOWN'",
                )
                db.execSQL(
                    "ALTER TABLE rides ADD COLUMN vehicleManufacturer TEXT NOT NULL DEFAULT 'UNKNOWN'",
                )
                db.execSQL(
                    "ALTER TABLE rides ADD COLUMN vehicleModel TEXT NOT NULL DEFAULT 'UNKNOWN'",
                )
                // Backfills only the rides where at least one motorcycle field is known. For
                // example, manufacturer 'X' with model 'UNKNOWN' becomes vehicleType 'MOTORCYCLE',
                // vehicleManufacturer 'X' and vehicleModel 'UNKNOWN'. A row with both fields
                // 'UNKNOWN' keeps vehicleType 'UNKNOWN'.
                db.execSQL(
                    "UPDATE rides SET " +
                        "vehicleType='MOTORCYCLE', " +
                        "vehicleManufacturer=motorcycleManufacturer, " +
                        "vehicleModel=motorcycleModel " +
                        "WHERE motorcycleManufacturer!='UNKNOWN' OR motorcycleModel!='UNKNOWN'",
                )
            }
        }

        /**
         * Adds an event log of sensor delivery problems. It has a surrogate key, so one ride can
         * hold any number of event rows.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // With AUTOINCREMENT, SQLite never reuses an id, even after rows are deleted.
                // sensorType, sensorEventTimestampNanos, observedGapDurationNanos,
                // lastLocationCallbackAgeNanos and detail are nullable, so an event row need not
                // name a sensor.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `sensor_delivery_diagnostics` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `rideId` TEXT NOT NULL,
                        `eventType` TEXT NOT NULL,
                        `eventElapsedRealtimeNanos` INTEGER NOT NULL,
                        `sensorType` INTEGER,
                        `sensorEventTimestampNanos` INTEGER,
                        `observedGapDurationNanos` INTEGER,
                        `callbackTotalCount` INTEGER NOT NULL,
                        `callbackCounts` TEXT NOT NULL,
                        `lastCallbackElapsedNanos` TEXT NOT NULL,
                        `staleDurationsNanos` TEXT NOT NULL,
                        `rideState` TEXT NOT NULL,
                        `serviceState` TEXT NOT NULL,
                        `writerQueueDepth` INTEGER NOT NULL,
                        `writerReceivedSensorCount` INTEGER NOT NULL,
                        `writerPersistedSensorCount` INTEGER NOT NULL,
                        `writerReceivedLocationCount` INTEGER NOT NULL,
                        `writerPersistedLocationCount` INTEGER NOT NULL,
                        `lastLocationCallbackAgeNanos` INTEGER,
                        `screenInteractive` INTEGER NOT NULL,
                        `powerSaveMode` INTEGER NOT NULL,
                        `thermalStatus` TEXT NOT NULL,
                        `detail` TEXT,
                        FOREIGN KEY(`rideId`) REFERENCES `rides`(`id`)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent(),
                )
                // Indexing the foreign key column lets lookups by ride and cascading deletes avoid
                // a scan of the whole event table.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_sensor_delivery_diagnostics_rideId` " +
                        "ON `sensor_delivery_diagnostics` (`rideId`)",
                )
            }
        }

        /**
         * Creates the static sensor check tables. The parent table has no foreign key to rides, so
         * checks exist apart from any ride.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `static_sensor_checks` (
                        `id` TEXT NOT NULL,
                        `startedAtEpochMillis` INTEGER NOT NULL,
                        `completedAtEpochMillis` INTEGER NOT NULL,
                        `requestedDurationSeconds` REAL NOT NULL,
                        `measuredDurationSeconds` REAL NOT NULL,
                        `deviceModel` TEXT NOT NULL,
                        `appVersion` TEXT NOT NULL,
                        `captureSchemaVersion` INTEGER NOT NULL,
                        `startThermalStatus` TEXT NOT NULL,
                        `endThermalStatus` TEXT NOT NULL,
                        `staticWindowRatio` REAL NOT NULL,
                        `classification` TEXT NOT NULL,
                        `warningCodes` TEXT NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent(),
                )
                // This table holds one row per sensor type per check. The descriptor columns from
                // name to wakeUpSensor are nullable here, unlike in ride_sensor_metadata, so a
                // result row can be stored without a sensor descriptor.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `static_sensor_check_sensor_results` (
                        `checkId` TEXT NOT NULL,
                        `sensorType` INTEGER NOT NULL,
                        `available` INTEGER NOT NULL,
                        `sampleCount` INTEGER NOT NULL,
                        `expectedSampleCount` INTEGER NOT NULL,
                        `deliveryRatio` REAL NOT NULL,
                        `estimatedDroppedSamples` INTEGER NOT NULL,
                        `maxGapSeconds` REAL NOT NULL,
                        `p95IntervalSeconds` REAL NOT NULL,
                        `p99IntervalSeconds` REAL NOT NULL,
                        `burstShare` REAL NOT NULL,
                        `name` TEXT,
                        `vendor` TEXT,
                        `version` INTEGER,
                        `resolution` REAL,
                        `maximumRange` REAL,
                        `minimumDelayMicroseconds` INTEGER,
                        `maximumDelayMicroseconds` INTEGER,
                        `reportingMode` INTEGER,
                        `fifoReservedEventCount` INTEGER,
                        `fifoMaximumEventCount` INTEGER,
                        `wakeUpSensor` INTEGER,
                        PRIMARY KEY(`checkId`, `sensorType`),
                        FOREIGN KEY(`checkId`) REFERENCES `static_sensor_checks`(`id`)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent(),
                )
                // This index is on checkId, the foreign key column, so deleting a check cascades
                // through an index rather than a table scan.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_static_sensor_check_sensor_results_checkId` " +
                        "ON `static_sensor_check_sensor_results` (`checkId`)",
                )
                // The three-part key allows one value per metric name per sensor per check. A
                // second insert of the same triple conflicts, and the DAO's conflict strategy
                // decides the outcome.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `static_sensor_check_metrics` (
                        `checkId` TEXT NOT NULL,
                        `sensorType` INTEGER NOT NULL,
                        `metricName` TEXT NOT NULL,
                        `metricValue` REAL NOT NULL,
                        `unit` TEXT NOT NULL,
                        PRIMARY KEY(`checkId`, `sensorType`, `metricName`),
                        FOREIGN KEY(`checkId`) REFERENCES `static_sensor_checks`(`id`)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent(),
                )
                // Separate indexes serve lookups by check alone and by check plus sensor type.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_static_sensor_check_metrics_checkId` " +
                        "ON `static_sensor_check_metrics` (`checkId`)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_static_sensor_check_metrics_checkId_sensorType` " +
                        "ON `static_sensor_check_metrics` (`checkId`, `sensorType`)",
                )
            }
        }

        /**
         * Adds imported research overlays. Windows belong to overlays and overlays belong to
         * rides, so deleting a ride cascades through both levels.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // createdAt is stored as TEXT, while importedAtEpochMillis is an INTEGER epoch
                // value. windowCount is stored on the overlay rather than derived from its window
                // rows.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `ride_research_overlays` (
                        `overlayId` TEXT NOT NULL,
                        `rideId` TEXT NOT NULL,
                        `artifactHash` TEXT NOT NULL,
                        `rideExportSha256` TEXT NOT NULL,
                        `formatVersion` INTEGER NOT NULL,
                        `analysisContractVersion` INTEGER NOT NULL,
                        `analysisType` TEXT NOT NULL,
                        `analysisMethod` TEXT NOT NULL,
                        `analysisPipelineVersion` TEXT NOT NULL,
                        `sourceExportFormatVersion` INTEGER NOT NULL,
                        `sourcePlatform` TEXT NOT NULL,
                        `timeBasis` TEXT NOT NULL,
                        `timeWindowSemantics` TEXT NOT NULL,
                        `createdAt` TEXT NOT NULL,
                        `importedAtEpochMillis` INTEGER NOT NULL,
                        `sourceRideFingerprint` TEXT NOT NULL,
                        `sourceRideFingerprintAlgorithm` TEXT NOT NULL,
                        `windowCount` INTEGER NOT NULL,
                        `provenance` TEXT NOT NULL,
                        PRIMARY KEY(`overlayId`),
                        FOREIGN KEY(`rideId`) REFERENCES `rides`(`id`)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent(),
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_ride_research_overlays_rideId` " +
                        "ON `ride_research_overlays` (`rideId`)",
                )
                // The unique index makes a second overlay with the same artifactHash fail, or be
                // handled by the DAO's conflict strategy, instead of adding a duplicate.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_ride_research_overlays_artifactHash` " +
                        "ON `ride_research_overlays` (`artifactHash`)",
                )
                // Windows are keyed by overlay and start second, and windowStartSeconds is REAL.
                // Equality therefore depends on exact floating-point values: 12.5 and 12.50000001
                // count as distinct keys.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `ride_research_overlay_windows` (
                        `overlayId` TEXT NOT NULL,
                        `windowStartSeconds` REAL NOT NULL,
                        `windowEndSeconds` REAL NOT NULL,
                        `sourceWindowIndex` INTEGER,
                        `activityClass` TEXT NOT NULL,
                        `activityProvenance` TEXT NOT NULL,
                        `qualityFlags` TEXT NOT NULL,
                        PRIMARY KEY(`overlayId`, `windowStartSeconds`),
                        FOREIGN KEY(`overlayId`) REFERENCES `ride_research_overlays`(`overlayId`)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent(),
                )
                // This index is on the foreign key column, for fetching and cascade-deleting an
                // overlay's windows.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_ride_research_overlay_windows_overlayId` " +
                        "ON `ride_research_overlay_windows` (`overlayId`)",
                )
            }
        }

        /**
         * Adds the research upload queue. It has no foreign keys, so upload rows stay in place
         * when the entity named by sourceEntityId is deleted.
         */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // createdAt is an INTEGER here, unlike the TEXT createdAt in
                // ride_research_overlays. The timing and server columns are nullable and hold no
                // value until the corresponding step has happened.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `research_uploads` (
                        `localUploadId` TEXT NOT NULL,
                        `artifactType` TEXT NOT NULL,
                        `sourceEntityId` TEXT NOT NULL,
                        `artifactSha256` TEXT NOT NULL,
                        `artifactPath` TEXT NOT NULL,
                        `artifactSizeBytes` INTEGER NOT NULL,
                        `sourceFingerprint` TEXT,
                        `state` TEXT NOT NULL,
                        `attemptCount` INTEGER NOT NULL,
                        `createdAt` INTEGER NOT NULL,
                        `lastAttemptAt` INTEGER,
                        `uploadedAt` INTEGER,
                        `serverUploadId` TEXT,
                        `serverStatus` TEXT,
                        `lastErrorCode` TEXT,
                        PRIMARY KEY(`localUploadId`)
                    )
                    """.trimIndent(),
                )
                // Because this index is unique, identical artifact bytes can be queued only once,
                // whatever their type or source.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_research_uploads_artifactSha256` " +
                        "ON `research_uploads` (`artifactSha256`)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_research_uploads_state` " +
                        "ON `research_uploads` (`state`)",
                )
                // This index is not unique, so several rows may share a type and source pair as
                // long as their hashes differ.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_research_uploads_artifactType_sourceEntityId` " +
                        "ON `research_uploads` (`artifactType`, `sourceEntityId`)",
                )
            }
        }

        /**
         * The fast path returns the cached instance without locking; otherwise the companion
         * object serves as the lock and instance is checked again. For example, if threads A and B
         * both see null, A builds and stores the database, and B then enters the lock, finds it
         * set and returns A's instance.
         */
        fun getInstance(context: Context): RoadSurfaceDatabase =
            instance ?: synchronized(this) {
                // Using applicationContext keeps the process-wide singleton from holding an
                // Activity or Service. Room chains the single-step migrations, so a version 3 file
                // runs 3→4 through 7→8 in order when the database is first opened.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    RoadSurfaceDatabase::class.java,
                    DATABASE_NAME,
                )
                    .addMigrations(
                        MIGRATION_1_2,
                        MIGRATION_2_3,
                        MIGRATION_3_4,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7,
                        MIGRATION_7_8,
                    )
                    .build()
                    .also { instance = it }
            }
    }
}
