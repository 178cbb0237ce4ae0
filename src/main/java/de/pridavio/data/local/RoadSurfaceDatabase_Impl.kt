/*
 * Defines the app's Room database over SQLite, with twelve tables for rides, their sensor and
 * location samples, per-ride sensor metadata and diagnostics, static sensor checks, research
 * overlays and research uploads. Room drives the open delegate: createAllTables builds a fresh
 * file, onOpen turns on foreign keys and starts change tracking, and onValidateSchema compares
 * each stored table with the expected columns, keys and indexes. Deleting a ride cascades through
 * every ride-owned table, including overlay windows through their overlay. Static checks and
 * uploads are not linked to rides. Each DAO is built once, on first request, and bound to this
 * database.
 */
package de.pridavio.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import de.pridavio.data.local.dao.LocationSampleDao
import de.pridavio.data.local.dao.LocationSampleDao_Impl
import de.pridavio.data.local.dao.ResearchUploadDao
import de.pridavio.data.local.dao.ResearchUploadDao_Impl
import de.pridavio.data.local.dao.RideDao
import de.pridavio.data.local.dao.RideDao_Impl
import de.pridavio.data.local.dao.RideDiagnosticsDao
import de.pridavio.data.local.dao.RideDiagnosticsDao_Impl
import de.pridavio.data.local.dao.RideResearchOverlayDao
import de.pridavio.data.local.dao.RideResearchOverlayDao_Impl
import de.pridavio.data.local.dao.RideSensorMetadataDao
import de.pridavio.data.local.dao.RideSensorMetadataDao_Impl
import de.pridavio.data.local.dao.SensorDeliveryDiagnosticDao
import de.pridavio.data.local.dao.SensorDeliveryDiagnosticDao_Impl
import de.pridavio.data.local.dao.SensorSampleDao
import de.pridavio.data.local.dao.SensorSampleDao_Impl
import de.pridavio.data.local.dao.StaticSensorCheckDao
import de.pridavio.data.local.dao.StaticSensorCheckDao_Impl

import kotlin.reflect.KClass

/**
 * Silences compiler warnings for unchecked casts and deprecated or soon-removed APIs used across
 * the class, so they do not flood the build output.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class RoadSurfaceDatabase_Impl : RoadSurfaceDatabase() {
  /**
   * Built on the first rideDao() call, not when the database is constructed. Kotlin's default lazy
   * mode is synchronized, so threads racing on that first call still share one RideDao_Impl bound
   * to this database.
   */
  private val _rideDao: Lazy<RideDao> = lazy {
    RideDao_Impl(this)
  }

  /**
   * Same lazy, single-instance pattern as the ride DAO: the sensor sample DAO exists only once
   * sensorSampleDao() is first called.
   */
  private val _sensorSampleDao: Lazy<SensorSampleDao> = lazy {
    SensorSampleDao_Impl(this)
  }

  /**
   * Lazily created location sample DAO, shared by every later locationSampleDao() call.
   */
  private val _locationSampleDao: Lazy<LocationSampleDao> = lazy {
    LocationSampleDao_Impl(this)
  }

  /**
   * Lazily created DAO for the per-ride sensor metadata table, reused for the life of this
   * database object.
   */
  private val _rideSensorMetadataDao: Lazy<RideSensorMetadataDao> = lazy {
    RideSensorMetadataDao_Impl(this)
  }

  /**
   * Lazily created DAO for the one-row-per-ride diagnostics table.
   */
  private val _rideDiagnosticsDao: Lazy<RideDiagnosticsDao> = lazy {
    RideDiagnosticsDao_Impl(this)
  }

  /**
   * Lazily created DAO for sensor delivery diagnostic events. Unlike ride_diagnostics, that table
   * may hold many rows per ride.
   */
  private val _sensorDeliveryDiagnosticDao: Lazy<SensorDeliveryDiagnosticDao> = lazy {
    SensorDeliveryDiagnosticDao_Impl(this)
  }

  /**
   * Lazily created DAO for static sensor checks. It may reach all three check tables: the check
   * row, its per-sensor results and its metrics.
   */
  private val _staticSensorCheckDao: Lazy<StaticSensorCheckDao> = lazy {
    StaticSensorCheckDao_Impl(this)
  }

  /**
   * Lazily created DAO for research overlays and, presumably through the same object, their window
   * rows.
   */
  private val _rideResearchOverlayDao: Lazy<RideResearchOverlayDao> = lazy {
    RideResearchOverlayDao_Impl(this)
  }

  /**
   * Lazily created DAO for the research upload queue. That table has no foreign key, so its rows
   * outlive the rides or checks they came from.
   */
  private val _researchUploadDao: Lazy<ResearchUploadDao> = lazy {
    ResearchUploadDao_Impl(this)
  }

  /**
   * Builds the callback object that Room consults when it opens the file. It creates tables on
   * first use, enables foreign keys on each open and rejects a stored schema that differs from
   * this code.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The arguments are the schema version (8) and two identity hashes. The first hash is the same
    // string that createAllTables writes into room_master_table, so a file created by this code
    // carries a matching identity.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8,
        "64ee4b1553090457ca57db9ff6e713ed", "b0cc0761679f78c29add977afea39691") {
      // Runs only when the file has no schema yet. IF NOT EXISTS keeps each statement harmless if
      // a table is already there. Every table a child references is created before that child.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Ride rows are keyed by a caller-supplied text id rather than an autoincrement number.
        // Start times are stored twice, as wall-clock epoch millis and as elapsed-realtime nanos.
        // The end time columns and stopReason are nullable, so a ride still in progress has no end
        // yet.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rides` (`id` TEXT NOT NULL, `startedAtEpochMillis` INTEGER NOT NULL, `startedElapsedRealtimeNanos` INTEGER NOT NULL, `endedAtEpochMillis` INTEGER, `endedElapsedRealtimeNanos` INTEGER, `status` TEXT NOT NULL, `stopReason` TEXT, `appVersion` TEXT NOT NULL, `captureSchemaVersion` INTEGER NOT NULL, `deviceModel` TEXT NOT NULL, `motorcycleManufacturer` TEXT NOT NULL, `motorcycleModel` TEXT NOT NULL, `mountingType` TEXT NOT NULL, `mountPosition` TEXT NOT NULL, `vibrationDamper` TEXT NOT NULL, `vehicleType` TEXT NOT NULL, `vehicleManufacturer` TEXT NOT NULL, `vehicleModel` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Holds one row per sensor reading. value0 to value2 are required, while value3 and value4
        // may be null, alongside a valueCount. Each row needs an existing ride, and ON DELETE
        // CASCADE removes all of a ride's samples when the ride is deleted, but only while foreign
        // keys are on (see onOpen).
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sensor_samples` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rideId` TEXT NOT NULL, `sensorType` INTEGER NOT NULL, `eventTimestampNanos` INTEGER NOT NULL, `valueCount` INTEGER NOT NULL, `value0` REAL NOT NULL, `value1` REAL NOT NULL, `value2` REAL NOT NULL, `value3` REAL, `value4` REAL, `accuracy` INTEGER NOT NULL, FOREIGN KEY(`rideId`) REFERENCES `rides`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The column order follows the leftmost-prefix rule. The index serves lookups by ride, by
        // ride and sensor type, or by ride, type and a timestamp range. For example, WHERE rideId
        // = ? AND sensorType = 1 ORDER BY eventTimestampNanos can walk it directly, while a filter
        // on sensorType alone cannot start from it.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sensor_samples_rideId_sensorType_eventTimestampNanos` ON `sensor_samples` (`rideId`, `sensorType`, `eventTimestampNanos`)")
        // Location fixes per ride. Speed, accuracy, uncertainty and provider may be null. isMock
        // is stored as INTEGER, which is how Room stores a Boolean in SQLite. Rows cascade away
        // with their ride.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `location_samples` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rideId` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `speedMetersPerSecond` REAL, `speedAccuracyMetersPerSecond` REAL, `horizontalAccuracyMeters` REAL, `epochTimeMillis` INTEGER NOT NULL, `elapsedRealtimeNanos` INTEGER NOT NULL, `elapsedRealtimeUncertaintyNanos` REAL, `provider` TEXT, `isMock` INTEGER NOT NULL, FOREIGN KEY(`rideId`) REFERENCES `rides`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Orders a ride's fixes by elapsed-realtime nanos, the same clock as
        // rides.startedElapsedRealtimeNanos, so a ride's track can be read in time order without a
        // sort.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_location_samples_rideId_elapsedRealtimeNanos` ON `location_samples` (`rideId`, `elapsedRealtimeNanos`)")
        // The composite primary key (rideId, sensorType) allows at most one metadata row per
        // sensor type per ride. A second insert for the same pair conflicts, and the outcome
        // depends on the DAO's conflict strategy.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ride_sensor_metadata` (`rideId` TEXT NOT NULL, `sensorType` INTEGER NOT NULL, `name` TEXT NOT NULL, `vendor` TEXT NOT NULL, `version` INTEGER NOT NULL, `resolution` REAL NOT NULL, `maximumRange` REAL NOT NULL, `minimumDelayMicroseconds` INTEGER NOT NULL, `maximumDelayMicroseconds` INTEGER NOT NULL, `reportingMode` INTEGER NOT NULL, `fifoReservedEventCount` INTEGER NOT NULL, `fifoMaximumEventCount` INTEGER NOT NULL, `wakeUpSensor` INTEGER NOT NULL, PRIMARY KEY(`rideId`, `sensorType`), FOREIGN KEY(`rideId`) REFERENCES `rides`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Exists alongside the primary key, whose first column is also rideId. The validator below
        // expects this index, so removing it requires a schema change.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ride_sensor_metadata_rideId` ON `ride_sensor_metadata` (`rideId`)")
        // rideId is both the primary key and the foreign key, so a ride has zero or one
        // diagnostics row, removed with the ride. Only writerErrorType is nullable. The remaining
        // counters and thermal or storage readings must all be present.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ride_diagnostics` (`rideId` TEXT NOT NULL, `measurementQuality` TEXT NOT NULL, `measurementQualityReasonCodes` TEXT NOT NULL, `mountingInstability` TEXT NOT NULL, `maxQueueDepth` INTEGER NOT NULL, `queueCapacity` INTEGER NOT NULL, `sensorBatchesWritten` INTEGER NOT NULL, `locationBatchesWritten` INTEGER NOT NULL, `largestSensorBatch` INTEGER NOT NULL, `largestLocationBatch` INTEGER NOT NULL, `writerErrorType` TEXT, `startThermalStatus` TEXT NOT NULL, `maximumThermalStatus` TEXT NOT NULL, `endThermalStatus` TEXT NOT NULL, `minimumFreeStorageBytes` INTEGER NOT NULL, PRIMARY KEY(`rideId`), FOREIGN KEY(`rideId`) REFERENCES `rides`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Many events per ride, keyed by an autoincrement id. Per-sensor data such as
        // callbackCounts, lastCallbackElapsedNanos and staleDurationsNanos are single TEXT
        // columns, so their encoding is whatever the entity's converters produce. Sensor-specific
        // fields are nullable for events not tied to one sensor.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sensor_delivery_diagnostics` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rideId` TEXT NOT NULL, `eventType` TEXT NOT NULL, `eventElapsedRealtimeNanos` INTEGER NOT NULL, `sensorType` INTEGER, `sensorEventTimestampNanos` INTEGER, `observedGapDurationNanos` INTEGER, `callbackTotalCount` INTEGER NOT NULL, `callbackCounts` TEXT NOT NULL, `lastCallbackElapsedNanos` TEXT NOT NULL, `staleDurationsNanos` TEXT NOT NULL, `rideState` TEXT NOT NULL, `serviceState` TEXT NOT NULL, `writerQueueDepth` INTEGER NOT NULL, `writerReceivedSensorCount` INTEGER NOT NULL, `writerPersistedSensorCount` INTEGER NOT NULL, `writerReceivedLocationCount` INTEGER NOT NULL, `writerPersistedLocationCount` INTEGER NOT NULL, `lastLocationCallbackAgeNanos` INTEGER, `screenInteractive` INTEGER NOT NULL, `powerSaveMode` INTEGER NOT NULL, `thermalStatus` TEXT NOT NULL, `detail` TEXT, FOREIGN KEY(`rideId`) REFERENCES `rides`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Lets queries and cascading deletes find a ride's delivery events without a full table
        // scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sensor_delivery_diagnostics_rideId` ON `sensor_delivery_diagnostics` (`rideId`)")
        // A standalone table with no foreign key: static checks do not belong to a ride, and
        // deleting rides never touches them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `static_sensor_checks` (`id` TEXT NOT NULL, `startedAtEpochMillis` INTEGER NOT NULL, `completedAtEpochMillis` INTEGER NOT NULL, `requestedDurationSeconds` REAL NOT NULL, `measuredDurationSeconds` REAL NOT NULL, `deviceModel` TEXT NOT NULL, `appVersion` TEXT NOT NULL, `captureSchemaVersion` INTEGER NOT NULL, `startThermalStatus` TEXT NOT NULL, `endThermalStatus` TEXT NOT NULL, `staticWindowRatio` REAL NOT NULL, `classification` TEXT NOT NULL, `warningCodes` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Per-sensor results of a check, at most one per (checkId, sensorType). The metrics are
        // required, but the descriptive sensor fields from name to wakeUpSensor are nullable,
        // which allows a row for a sensor whose description is absent. Rows cascade away with
        // their check.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `static_sensor_check_sensor_results` (`checkId` TEXT NOT NULL, `sensorType` INTEGER NOT NULL, `available` INTEGER NOT NULL, `sampleCount` INTEGER NOT NULL, `expectedSampleCount` INTEGER NOT NULL, `deliveryRatio` REAL NOT NULL, `estimatedDroppedSamples` INTEGER NOT NULL, `maxGapSeconds` REAL NOT NULL, `p95IntervalSeconds` REAL NOT NULL, `p99IntervalSeconds` REAL NOT NULL, `burstShare` REAL NOT NULL, `name` TEXT, `vendor` TEXT, `version` INTEGER, `resolution` REAL, `maximumRange` REAL, `minimumDelayMicroseconds` INTEGER, `maximumDelayMicroseconds` INTEGER, `reportingMode` INTEGER, `fifoReservedEventCount` INTEGER, `fifoMaximumEventCount` INTEGER, `wakeUpSensor` INTEGER, PRIMARY KEY(`checkId`, `sensorType`), FOREIGN KEY(`checkId`) REFERENCES `static_sensor_checks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_static_sensor_check_sensor_results_checkId` ON `static_sensor_check_sensor_results` (`checkId`)")
        // Holds named numeric metrics. The three-part key permits one value per metric name per
        // sensor type per check. Deleting a check cascades here as well.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `static_sensor_check_metrics` (`checkId` TEXT NOT NULL, `sensorType` INTEGER NOT NULL, `metricName` TEXT NOT NULL, `metricValue` REAL NOT NULL, `unit` TEXT NOT NULL, PRIMARY KEY(`checkId`, `sensorType`, `metricName`), FOREIGN KEY(`checkId`) REFERENCES `static_sensor_checks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_static_sensor_check_metrics_checkId` ON `static_sensor_check_metrics` (`checkId`)")
        // The table has this two-column index and the single-column checkId index from the line
        // above. onValidateSchema expects both, so changing either one means changing the schema
        // and its validation together.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_static_sensor_check_metrics_checkId_sensorType` ON `static_sensor_check_metrics` (`checkId`, `sensorType`)")
        // Research overlays are imported analyses attached to a ride by rideId and cascade away
        // with it. overlayId is the primary key, while artifactHash is kept unique by the index
        // two lines below.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ride_research_overlays` (`overlayId` TEXT NOT NULL, `rideId` TEXT NOT NULL, `artifactHash` TEXT NOT NULL, `rideExportSha256` TEXT NOT NULL, `formatVersion` INTEGER NOT NULL, `analysisContractVersion` INTEGER NOT NULL, `analysisType` TEXT NOT NULL, `analysisMethod` TEXT NOT NULL, `analysisPipelineVersion` TEXT NOT NULL, `sourceExportFormatVersion` INTEGER NOT NULL, `sourcePlatform` TEXT NOT NULL, `timeBasis` TEXT NOT NULL, `timeWindowSemantics` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `importedAtEpochMillis` INTEGER NOT NULL, `sourceRideFingerprint` TEXT NOT NULL, `sourceRideFingerprintAlgorithm` TEXT NOT NULL, `windowCount` INTEGER NOT NULL, `provenance` TEXT NOT NULL, PRIMARY KEY(`overlayId`), FOREIGN KEY(`rideId`) REFERENCES `rides`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ride_research_overlays_rideId` ON `ride_research_overlays` (`rideId`)")
        // UNIQUE on artifactHash: a second overlay with the same hash cannot be inserted, even
        // under a different overlayId or ride. How the conflict resolves depends on the DAO's
        // insert strategy.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ride_research_overlays_artifactHash` ON `ride_research_overlays` (`artifactHash`)")
        // Windows are keyed by (overlayId, windowStartSeconds), so the exact REAL start value
        // identifies a window within its overlay, and two windows with the same start cannot
        // coexist. The foreign key points at overlays, not rides, so deleting a ride removes
        // overlays and, through them, their windows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ride_research_overlay_windows` (`overlayId` TEXT NOT NULL, `windowStartSeconds` REAL NOT NULL, `windowEndSeconds` REAL NOT NULL, `sourceWindowIndex` INTEGER, `activityClass` TEXT NOT NULL, `activityProvenance` TEXT NOT NULL, `qualityFlags` TEXT NOT NULL, PRIMARY KEY(`overlayId`, `windowStartSeconds`), FOREIGN KEY(`overlayId`) REFERENCES `ride_research_overlays`(`overlayId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ride_research_overlay_windows_overlayId` ON `ride_research_overlay_windows` (`overlayId`)")
        // The upload queue, keyed by a local text id. createdAt, lastAttemptAt and uploadedAt are
        // INTEGER here, while overlays store createdAt as TEXT. Server-side fields and
        // lastErrorCode stay null until the DAO's callers fill them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `research_uploads` (`localUploadId` TEXT NOT NULL, `artifactType` TEXT NOT NULL, `sourceEntityId` TEXT NOT NULL, `artifactSha256` TEXT NOT NULL, `artifactPath` TEXT NOT NULL, `artifactSizeBytes` INTEGER NOT NULL, `sourceFingerprint` TEXT, `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `lastAttemptAt` INTEGER, `uploadedAt` INTEGER, `serverUploadId` TEXT, `serverStatus` TEXT, `lastErrorCode` TEXT, PRIMARY KEY(`localUploadId`))")
        // Unique on artifactSha256, so the same artifact content can be queued only once, whatever
        // localUploadId it is given.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_research_uploads_artifactSha256` ON `research_uploads` (`artifactSha256`)")
        // Supports queries that select uploads by state.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_research_uploads_state` ON `research_uploads` (`state`)")
        // Supports lookups of all uploads for one source entity of a given artifact type, and also
        // by artifactType alone through the leftmost-prefix rule.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_research_uploads_artifactType_sourceEntityId` ON `research_uploads` (`artifactType`, `sourceEntityId`)")
        // Room's bookkeeping table, which stores the identity of the schema that built the file.
        // It is created last and is not one of the entity tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps a single bookkeeping row. The stored hash equals
        // the first hash given to RoomOpenDelegate above, so the two must change together.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '64ee4b1553090457ca57db9ff6e713ed')")
      }

      // Drops the twelve entity tables in the same order they were created. room_master_table is
      // left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        // Parent tables are dropped before their children, so this method depends on the state of
        // foreign-key enforcement on the connection when it runs.
        connection.execSQL("DROP TABLE IF EXISTS `rides`")
        connection.execSQL("DROP TABLE IF EXISTS `sensor_samples`")
        connection.execSQL("DROP TABLE IF EXISTS `location_samples`")
        connection.execSQL("DROP TABLE IF EXISTS `ride_sensor_metadata`")
        connection.execSQL("DROP TABLE IF EXISTS `ride_diagnostics`")
        connection.execSQL("DROP TABLE IF EXISTS `sensor_delivery_diagnostics`")
        connection.execSQL("DROP TABLE IF EXISTS `static_sensor_checks`")
        connection.execSQL("DROP TABLE IF EXISTS `static_sensor_check_sensor_results`")
        connection.execSQL("DROP TABLE IF EXISTS `static_sensor_check_metrics`")
        connection.execSQL("DROP TABLE IF EXISTS `ride_research_overlays`")
        connection.execSQL("DROP TABLE IF EXISTS `ride_research_overlay_windows`")
        // research_uploads is dropped last. It has no foreign keys, so its position in this list
        // does not matter.
        connection.execSQL("DROP TABLE IF EXISTS `research_uploads`")
      }

      // Nothing extra to run after first creation. All tables and indexes are built in
      // createAllTables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, whether the file was just created, migrated or already current.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up Room's change tracking on this connection, so that queries observing the tables
        // listed in createInvalidationTracker are told when those tables change.
        internalInitInvalidationTracker(connection)
      }

      // Called before migrations run. It removes Room's FTS sync triggers so that migration
      // statements do not fire them.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No extra steps after a migration. The schema check in onValidateSchema still runs on the
      // result.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Reads each table's actual shape from the open file and compares it with the expected
      // columns, foreign keys and indexes. It returns at the first mismatch, with a message naming
      // the table and its entity class and printing both shapes. A success result is returned only
      // if all twelve tables match.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Keyed by column name. Each Column takes a name, a type, a not-null flag, a primary-key
        // position, a default value and a source marker. The position is 0 for non-key columns and
        // 1, 2, 3 for their order within the primary key.
        val _columnsRides: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // For example, id is TEXT, not null and at key position 1, which matches PRIMARY KEY(`id`)
        // in the CREATE statement for rides.
        _columnsRides.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsRides.put("startedAtEpochMillis", TableInfo.Column("startedAtEpochMillis",
            "INTEGER", true, 0, null, 1))
        _columnsRides.put("startedElapsedRealtimeNanos",
            TableInfo.Column("startedElapsedRealtimeNanos", "INTEGER", true, 0, null, 1))
        // false marks a nullable column, matching the CREATE statement, where endedAtEpochMillis
        // has no NOT NULL.
        _columnsRides.put("endedAtEpochMillis", TableInfo.Column("endedAtEpochMillis", "INTEGER",
            false, 0, null, 1))
        _columnsRides.put("endedElapsedRealtimeNanos",
            TableInfo.Column("endedElapsedRealtimeNanos", "INTEGER", false, 0, null, 1))
        _columnsRides.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsRides.put("stopReason", TableInfo.Column("stopReason", "TEXT", false, 0, null, 1))
        _columnsRides.put("appVersion", TableInfo.Column("appVersion", "TEXT", true, 0, null, 1))
        _columnsRides.put("captureSchemaVersion", TableInfo.Column("captureSchemaVersion",
            "INTEGER", true, 0, null, 1))
        _columnsRides.put("deviceModel", TableInfo.Column("deviceModel", "TEXT", true, 0, null, 1))
        _columnsRides.put("motorcycleManufacturer",
            TableInfo.Column("motorcycleManufacturer", "TEXT", true, 0, null, 1))
        _columnsRides.put("motorcycleModel", TableInfo.Column("motorcycleModel", "TEXT", true, 0,
            null, 1))
        _columnsRides.put("mountingType", TableInfo.Column("mountingType", "TEXT", true, 0, null,
            1))
        _columnsRides.put("mountPosition", TableInfo.Column("mountPosition", "TEXT", true, 0, null,
            1))
        _columnsRides.put("vibrationDamper", TableInfo.Column("vibrationDamper", "TEXT", true, 0,
            null, 1))
        _columnsRides.put("vehicleType", TableInfo.Column("vehicleType", "TEXT", true, 0, null, 1))
        _columnsRides.put("vehicleManufacturer", TableInfo.Column("vehicleManufacturer", "TEXT",
            true, 0, null, 1))
        _columnsRides.put("vehicleModel", TableInfo.Column("vehicleModel", "TEXT", true, 0, null,
            1))
        // rides declares no foreign keys and no indexes, so both sets stay empty. The existing
        // table must also have none for the comparison to pass.
        val _foreignKeysRides: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRides: MutableSet<TableInfo.Index> = mutableSetOf()
        // Bundles the expected columns, foreign keys and indexes for rides into one value for
        // comparison.
        val _infoRides: TableInfo = TableInfo("rides", _columnsRides, _foreignKeysRides,
            _indicesRides)
        // read() queries the open database for the current columns, foreign keys and indexes of
        // rides, producing a TableInfo of the same form.
        val _existingRides: TableInfo = read(connection, "rides")
        // Any difference fails validation, for instance a column whose nullability, key position
        // or type differs, or an extra or missing foreign key or index.
        if (!_infoRides.equals(_existingRides)) {
          // The failure message starts with the table name and entity class, followed by Expected
          // and Found dumps. trimMargin strips everything up to and including each leading '|'.
          return RoomOpenDelegate.ValidationResult(false, """
              |rides(de.pridavio.data.local.entity.RideEntity).
              | Expected:
              |""".trimMargin() + _infoRides + """
              |
              | Found:
              |""".trimMargin() + _existingRides)
        }
        // sensor_samples: id is the single-column primary key at position 1, and every other
        // column is at position 0.
        val _columnsSensorSamples: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSensorSamples.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsSensorSamples.put("rideId", TableInfo.Column("rideId", "TEXT", true, 0, null, 1))
        _columnsSensorSamples.put("sensorType", TableInfo.Column("sensorType", "INTEGER", true, 0,
            null, 1))
        _columnsSensorSamples.put("eventTimestampNanos",
            TableInfo.Column("eventTimestampNanos", "INTEGER", true, 0, null, 1))
        _columnsSensorSamples.put("valueCount", TableInfo.Column("valueCount", "INTEGER", true, 0,
            null, 1))
        _columnsSensorSamples.put("value0", TableInfo.Column("value0", "REAL", true, 0, null, 1))
        _columnsSensorSamples.put("value1", TableInfo.Column("value1", "REAL", true, 0, null, 1))
        _columnsSensorSamples.put("value2", TableInfo.Column("value2", "REAL", true, 0, null, 1))
        // value3 and value4 are nullable here, matching the CREATE statement, while value0 to
        // value2 are not null.
        _columnsSensorSamples.put("value3", TableInfo.Column("value3", "REAL", false, 0, null, 1))
        _columnsSensorSamples.put("value4", TableInfo.Column("value4", "REAL", false, 0, null, 1))
        _columnsSensorSamples.put("accuracy", TableInfo.Column("accuracy", "INTEGER", true, 0, null,
            1))
        val _foreignKeysSensorSamples: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The ForeignKey arguments are the referenced table, the ON DELETE action, the ON UPDATE
        // action, the local columns and the referenced columns. They must match the REFERENCES
        // clause in createAllTables exactly.
        _foreignKeysSensorSamples.add(TableInfo.ForeignKey("rides", "CASCADE", "NO ACTION", listOf("rideId"),
            listOf("id")))
        val _indicesSensorSamples: MutableSet<TableInfo.Index> = mutableSetOf()
        // The arguments are the index name, the unique flag, the columns and the sort order of
        // each column. The name and column order must equal those in the CREATE INDEX statement.
        _indicesSensorSamples.add(TableInfo.Index("index_sensor_samples_rideId_sensorType_eventTimestampNanos",
            false, listOf("rideId", "sensorType", "eventTimestampNanos"), listOf("ASC", "ASC",
            "ASC")))
        val _infoSensorSamples: TableInfo = TableInfo("sensor_samples", _columnsSensorSamples,
            _foreignKeysSensorSamples, _indicesSensorSamples)
        // Reads the stored shape of sensor_samples for comparison with the expected one.
        val _existingSensorSamples: TableInfo = read(connection, "sensor_samples")
        if (!_infoSensorSamples.equals(_existingSensorSamples)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sensor_samples(de.pridavio.data.local.entity.SensorSampleEntity).
              | Expected:
              |""".trimMargin() + _infoSensorSamples + """
              |
              | Found:
              |""".trimMargin() + _existingSensorSamples)
        }
        val _columnsLocationSamples: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLocationSamples.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsLocationSamples.put("rideId", TableInfo.Column("rideId", "TEXT", true, 0, null, 1))
        _columnsLocationSamples.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null,
            1))
        _columnsLocationSamples.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null,
            1))
        _columnsLocationSamples.put("speedMetersPerSecond",
            TableInfo.Column("speedMetersPerSecond", "REAL", false, 0, null, 1))
        _columnsLocationSamples.put("speedAccuracyMetersPerSecond",
            TableInfo.Column("speedAccuracyMetersPerSecond", "REAL", false, 0, null, 1))
        _columnsLocationSamples.put("horizontalAccuracyMeters",
            TableInfo.Column("horizontalAccuracyMeters", "REAL", false, 0, null, 1))
        _columnsLocationSamples.put("epochTimeMillis", TableInfo.Column("epochTimeMillis", "INTEGER",
            true, 0, null, 1))
        _columnsLocationSamples.put("elapsedRealtimeNanos",
            TableInfo.Column("elapsedRealtimeNanos", "INTEGER", true, 0, null, 1))
        _columnsLocationSamples.put("elapsedRealtimeUncertaintyNanos",
            TableInfo.Column("elapsedRealtimeUncertaintyNanos", "REAL", false, 0, null, 1))
        _columnsLocationSamples.put("provider", TableInfo.Column("provider", "TEXT", false, 0, null,
            1))
        _columnsLocationSamples.put("isMock", TableInfo.Column("isMock", "INTEGER", true, 0, null,
            1))
        val _foreignKeysLocationSamples: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysLocationSamples.add(TableInfo.ForeignKey("rides", "CASCADE", "NO ACTION", listOf("rideId"),
            listOf("id")))
        val _indicesLocationSamples: MutableSet<TableInfo.Index> = mutableSetOf()
        // A two-column, non-unique, ascending index, matching the location index created in
        // createAllTables.
        _indicesLocationSamples.add(TableInfo.Index("index_location_samples_rideId_elapsedRealtimeNanos",
            false, listOf("rideId", "elapsedRealtimeNanos"), listOf("ASC", "ASC")))
        val _infoLocationSamples: TableInfo = TableInfo("location_samples", _columnsLocationSamples,
            _foreignKeysLocationSamples, _indicesLocationSamples)
        val _existingLocationSamples: TableInfo = read(connection, "location_samples")
        if (!_infoLocationSamples.equals(_existingLocationSamples)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |location_samples(de.pridavio.data.local.entity.LocationSampleEntity).
              | Expected:
              |""".trimMargin() + _infoLocationSamples + """
              |
              | Found:
              |""".trimMargin() + _existingLocationSamples)
        }
        val _columnsRideSensorMetadata: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // rideId is at key position 1 and sensorType at position 2, in the same order as PRIMARY
        // KEY(`rideId`, `sensorType`). Swapping the positions would make validation fail against a
        // table created by this code.
        _columnsRideSensorMetadata.put("rideId", TableInfo.Column("rideId", "TEXT", true, 1, null,
            1))
        // Position 2 makes sensorType the second part of the composite key.
        _columnsRideSensorMetadata.put("sensorType", TableInfo.Column("sensorType", "INTEGER", true,
            2, null, 1))
        _columnsRideSensorMetadata.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsRideSensorMetadata.put("vendor", TableInfo.Column("vendor", "TEXT", true, 0, null,
            1))
        _columnsRideSensorMetadata.put("version", TableInfo.Column("version", "INTEGER", true, 0,
            null, 1))
        _columnsRideSensorMetadata.put("resolution", TableInfo.Column("resolution", "REAL", true, 0,
            null, 1))
        _columnsRideSensorMetadata.put("maximumRange", TableInfo.Column("maximumRange", "REAL", true,
            0, null, 1))
        _columnsRideSensorMetadata.put("minimumDelayMicroseconds",
            TableInfo.Column("minimumDelayMicroseconds", "INTEGER", true, 0, null, 1))
        _columnsRideSensorMetadata.put("maximumDelayMicroseconds",
            TableInfo.Column("maximumDelayMicroseconds", "INTEGER", true, 0, null, 1))
        _columnsRideSensorMetadata.put("reportingMode", TableInfo.Column("reportingMode", "INTEGER",
            true, 0, null, 1))
        _columnsRideSensorMetadata.put("fifoReservedEventCount",
            TableInfo.Column("fifoReservedEventCount", "INTEGER", true, 0, null, 1))
        _columnsRideSensorMetadata.put("fifoMaximumEventCount",
            TableInfo.Column("fifoMaximumEventCount", "INTEGER", true, 0, null, 1))
        _columnsRideSensorMetadata.put("wakeUpSensor", TableInfo.Column("wakeUpSensor", "INTEGER",
            true, 0, null, 1))
        val _foreignKeysRideSensorMetadata: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Metadata rows reference rides.id and cascade on delete, like the sample tables.
        _foreignKeysRideSensorMetadata.add(TableInfo.ForeignKey("rides", "CASCADE", "NO ACTION", listOf("rideId"),
            listOf("id")))
        val _indicesRideSensorMetadata: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRideSensorMetadata.add(TableInfo.Index("index_ride_sensor_metadata_rideId", false,
            listOf("rideId"), listOf("ASC")))
        val _infoRideSensorMetadata: TableInfo = TableInfo("ride_sensor_metadata",
            _columnsRideSensorMetadata, _foreignKeysRideSensorMetadata, _indicesRideSensorMetadata)
        val _existingRideSensorMetadata: TableInfo = read(connection, "ride_sensor_metadata")
        if (!_infoRideSensorMetadata.equals(_existingRideSensorMetadata)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ride_sensor_metadata(de.pridavio.data.local.entity.RideSensorMetadataEntity).
              | Expected:
              |""".trimMargin() + _infoRideSensorMetadata + """
              |
              | Found:
              |""".trimMargin() + _existingRideSensorMetadata)
        }
        // ride_diagnostics uses rideId as its only key column, which allows at most one
        // diagnostics row per ride.
        val _columnsRideDiagnostics: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRideDiagnostics.put("rideId", TableInfo.Column("rideId", "TEXT", true, 1, null, 1))
        _columnsRideDiagnostics.put("measurementQuality", TableInfo.Column("measurementQuality",
            "TEXT", true, 0, null, 1))
        _columnsRideDiagnostics.put("measurementQualityReasonCodes",
            TableInfo.Column("measurementQualityReasonCodes", "TEXT", true, 0, null, 1))
        _columnsRideDiagnostics.put("mountingInstability",
            TableInfo.Column("mountingInstability", "TEXT", true, 0, null, 1))
        _columnsRideDiagnostics.put("maxQueueDepth", TableInfo.Column("maxQueueDepth", "INTEGER",
            true, 0, null, 1))
        _columnsRideDiagnostics.put("queueCapacity", TableInfo.Column("queueCapacity", "INTEGER",
            true, 0, null, 1))
        _columnsRideDiagnostics.put("sensorBatchesWritten",
            TableInfo.Column("sensorBatchesWritten", "INTEGER", true, 0, null, 1))
        _columnsRideDiagnostics.put("locationBatchesWritten",
            TableInfo.Column("locationBatchesWritten", "INTEGER", true, 0, null, 1))
        _columnsRideDiagnostics.put("largestSensorBatch",
            TableInfo.Column("largestSensorBatch", "INTEGER", true, 0, null, 1))
        _columnsRideDiagnostics.put("largestLocationBatch",
            TableInfo.Column("largestLocationBatch", "INTEGER", true, 0, null, 1))
        _columnsRideDiagnostics.put("writerErrorType", TableInfo.Column("writerErrorType", "TEXT",
            false, 0, null, 1))
        _columnsRideDiagnostics.put("startThermalStatus",
            TableInfo.Column("startThermalStatus", "TEXT", true, 0, null, 1))
        _columnsRideDiagnostics.put("maximumThermalStatus",
            TableInfo.Column("maximumThermalStatus", "TEXT", true, 0, null, 1))
        _columnsRideDiagnostics.put("endThermalStatus", TableInfo.Column("endThermalStatus", "TEXT",
            true, 0, null, 1))
        _columnsRideDiagnostics.put("minimumFreeStorageBytes",
            TableInfo.Column("minimumFreeStorageBytes", "INTEGER", true, 0, null, 1))
        // The foreign key on the same rideId column makes diagnostics disappear with their ride.
        val _foreignKeysRideDiagnostics: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysRideDiagnostics.add(TableInfo.ForeignKey("rides", "CASCADE", "NO ACTION", listOf("rideId"),
            listOf("id")))
        val _indicesRideDiagnostics: MutableSet<TableInfo.Index> = mutableSetOf()
        // No secondary index is expected, because the primary key on rideId already covers lookups
        // by ride.
        val _infoRideDiagnostics: TableInfo = TableInfo("ride_diagnostics",
            _columnsRideDiagnostics, _foreignKeysRideDiagnostics, _indicesRideDiagnostics)
        val _existingRideDiagnostics: TableInfo = read(connection, "ride_diagnostics")
        if (!_infoRideDiagnostics.equals(_existingRideDiagnostics)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ride_diagnostics(de.pridavio.data.local.entity.RideDiagnosticsEntity).
              | Expected:
              |""".trimMargin() + _infoRideDiagnostics + """
              |
              | Found:
              |""".trimMargin() + _existingRideDiagnostics)
        }
        // sensor_delivery_diagnostics is keyed by its autoincrement id, and rideId is an ordinary
        // indexed column.
        val _columnsSensorDeliveryDiagnostics: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSensorDeliveryDiagnostics.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            1))
        _columnsSensorDeliveryDiagnostics.put("rideId", TableInfo.Column("rideId", "TEXT", true, 0,
            null, 1))
        _columnsSensorDeliveryDiagnostics.put("eventType", TableInfo.Column("eventType", "TEXT",
            true, 0, null, 1))
        _columnsSensorDeliveryDiagnostics.put("eventElapsedRealtimeNanos",
            TableInfo.Column("eventElapsedRealtimeNanos", "INTEGER", true, 0, null, 1))
        // Nullable sensorType, so an event need not belong to a single sensor.
        _columnsSensorDeliveryDiagnostics.put("sensorType", TableInfo.Column("sensorType", "INTEGER",
            false, 0, null, 1))
        _columnsSensorDeliveryDiagnostics.put("sensorEventTimestampNanos",
            TableInfo.Column("sensorEventTimestampNanos", "INTEGER", false, 0, null, 1))
        _columnsSensorDeliveryDiagnostics.put("observedGapDurationNanos",
            TableInfo.Column("observedGapDurationNanos", "INTEGER", false, 0, null, 1))
        _columnsSensorDeliveryDiagnostics.put("callbackTotalCount",
            TableInfo.Column("callbackTotalCount", "INTEGER", true, 0, null, 1))
        // The callback data columns are required TEXT, so an event must always supply a string for
        // each, even an empty one.
        _columnsSensorDeliveryDiagnostics.put("callbackCounts", TableInfo.Column("callbackCounts",
            "TEXT", true, 0, null, 1))
        _columnsSensorDeliveryDiagnostics.put("lastCallbackElapsedNanos",
            TableInfo.Column("lastCallbackElapsedNanos", "TEXT", true, 0, null, 1))
        _columnsSensorDeliveryDiagnostics.put("staleDurationsNanos",
            TableInfo.Column("staleDurationsNanos", "TEXT", true, 0, null, 1))
        _columnsSensorDeliveryDiagnostics.put("rideState", TableInfo.Column("rideState", "TEXT",
            true, 0, null, 1))
        _columnsSensorDeliveryDiagnostics.put("serviceState", TableInfo.Column("serviceState", "TEXT",
            true, 0, null, 1))
        _columnsSensorDeliveryDiagnostics.put("writerQueueDepth",
            TableInfo.Column("writerQueueDepth", "INTEGER", true, 0, null, 1))
        _columnsSensorDeliveryDiagnostics.put("writerReceivedSensorCount",
            TableInfo.Column("writerReceivedSensorCount", "INTEGER", true, 0, null, 1))
        _columnsSensorDeliveryDiagnostics.put("writerPersistedSensorCount",
            TableInfo.Column("writerPersistedSensorCount", "INTEGER", true, 0, null, 1))
        _columnsSensorDeliveryDiagnostics.put("writerReceivedLocationCount",
            TableInfo.Column("writerReceivedLocationCount", "INTEGER", true, 0, null, 1))
        _columnsSensorDeliveryDiagnostics.put("writerPersistedLocationCount",
            TableInfo.Column("writerPersistedLocationCount", "INTEGER", true, 0, null, 1))
        _columnsSensorDeliveryDiagnostics.put("lastLocationCallbackAgeNanos",
            TableInfo.Column("lastLocationCallbackAgeNanos", "INTEGER", false, 0, null, 1))
        _columnsSensorDeliveryDiagnostics.put("screenInteractive",
            TableInfo.Column("screenInteractive", "INTEGER", true, 0, null, 1))
        _columnsSensorDeliveryDiagnostics.put("powerSaveMode", TableInfo.Column("powerSaveMode",
            "INTEGER", true, 0, null, 1))
        _columnsSensorDeliveryDiagnostics.put("thermalStatus", TableInfo.Column("thermalStatus",
            "TEXT", true, 0, null, 1))
        _columnsSensorDeliveryDiagnostics.put("detail", TableInfo.Column("detail", "TEXT", false, 0,
            null, 1))
        val _foreignKeysSensorDeliveryDiagnostics: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysSensorDeliveryDiagnostics.add(TableInfo.ForeignKey("rides", "CASCADE", "NO ACTION", listOf("rideId"),
            listOf("id")))
        val _indicesSensorDeliveryDiagnostics: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSensorDeliveryDiagnostics.add(TableInfo.Index("index_sensor_delivery_diagnostics_rideId",
            false, listOf("rideId"), listOf("ASC")))
        val _infoSensorDeliveryDiagnostics: TableInfo =
            TableInfo("sensor_delivery_diagnostics", _columnsSensorDeliveryDiagnostics,
            _foreignKeysSensorDeliveryDiagnostics, _indicesSensorDeliveryDiagnostics)
        // Reads the stored shape of sensor_delivery_diagnostics.
        val _existingSensorDeliveryDiagnostics: TableInfo =
            read(connection, "sensor_delivery_diagnostics")
        if (!_infoSensorDeliveryDiagnostics.equals(_existingSensorDeliveryDiagnostics)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sensor_delivery_diagnostics(de.pridavio.data.local.entity.SensorDeliveryDiagnosticEntity).
              | Expected:
              |""".trimMargin() + _infoSensorDeliveryDiagnostics + """
              |
              | Found:
              |""".trimMargin() + _existingSensorDeliveryDiagnostics)
        }
        // static_sensor_checks has a single text primary key and, like rides, no foreign keys or
        // indexes.
        val _columnsStaticSensorChecks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStaticSensorChecks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsStaticSensorChecks.put("startedAtEpochMillis",
            TableInfo.Column("startedAtEpochMillis", "INTEGER", true, 0, null, 1))
        _columnsStaticSensorChecks.put("completedAtEpochMillis",
            TableInfo.Column("completedAtEpochMillis", "INTEGER", true, 0, null, 1))
        _columnsStaticSensorChecks.put("requestedDurationSeconds",
            TableInfo.Column("requestedDurationSeconds", "REAL", true, 0, null, 1))
        _columnsStaticSensorChecks.put("measuredDurationSeconds",
            TableInfo.Column("measuredDurationSeconds", "REAL", true, 0, null, 1))
        _columnsStaticSensorChecks.put("deviceModel", TableInfo.Column("deviceModel", "TEXT", true, 0,
            null, 1))
        _columnsStaticSensorChecks.put("appVersion", TableInfo.Column("appVersion", "TEXT", true, 0,
            null, 1))
        _columnsStaticSensorChecks.put("captureSchemaVersion",
            TableInfo.Column("captureSchemaVersion", "INTEGER", true, 0, null, 1))
        _columnsStaticSensorChecks.put("startThermalStatus",
            TableInfo.Column("startThermalStatus", "TEXT", true, 0, null, 1))
        _columnsStaticSensorChecks.put("endThermalStatus", TableInfo.Column("endThermalStatus",
            "TEXT", true, 0, null, 1))
        _columnsStaticSensorChecks.put("staticWindowRatio",
            TableInfo.Column("staticWindowRatio", "REAL", true, 0, null, 1))
        _columnsStaticSensorChecks.put("classification", TableInfo.Column("classification", "TEXT",
            true, 0, null, 1))
        _columnsStaticSensorChecks.put("warningCodes", TableInfo.Column("warningCodes", "TEXT", true,
            0, null, 1))
        // Empty expectations: the stored table must have no foreign keys and no indexes either.
        val _foreignKeysStaticSensorChecks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStaticSensorChecks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStaticSensorChecks: TableInfo = TableInfo("static_sensor_checks",
            _columnsStaticSensorChecks, _foreignKeysStaticSensorChecks,
            _indicesStaticSensorChecks)
        val _existingStaticSensorChecks: TableInfo = read(connection, "static_sensor_checks")
        if (!_infoStaticSensorChecks.equals(_existingStaticSensorChecks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |static_sensor_checks(de.pridavio.data.local.entity.StaticSensorCheckEntity).
              | Expected:
              |""".trimMargin() + _infoStaticSensorChecks + """
              |
              | Found:
              |""".trimMargin() + _existingStaticSensorChecks)
        }
        // Per-sensor check results, with the composite key (checkId, sensorType).
        val _columnsStaticSensorCheckSensorResults: MutableMap<String, TableInfo.Column> =
            mutableMapOf()
        // checkId is at key position 1, and sensorType follows at position 2.
        _columnsStaticSensorCheckSensorResults.put("checkId", TableInfo.Column("checkId", "TEXT",
            true, 1, null, 1))
        _columnsStaticSensorCheckSensorResults.put("sensorType",
            TableInfo.Column("sensorType", "INTEGER", true, 2, null, 1))
        _columnsStaticSensorCheckSensorResults.put("available",
            TableInfo.Column("available", "INTEGER", true, 0, null, 1))
        _columnsStaticSensorCheckSensorResults.put("sampleCount",
            TableInfo.Column("sampleCount", "INTEGER", true, 0, null, 1))
        _columnsStaticSensorCheckSensorResults.put("expectedSampleCount",
            TableInfo.Column("expectedSampleCount", "INTEGER", true, 0, null, 1))
        _columnsStaticSensorCheckSensorResults.put("deliveryRatio",
            TableInfo.Column("deliveryRatio", "REAL", true, 0, null, 1))
        _columnsStaticSensorCheckSensorResults.put("estimatedDroppedSamples",
            TableInfo.Column("estimatedDroppedSamples", "INTEGER", true, 0, null, 1))
        _columnsStaticSensorCheckSensorResults.put("maxGapSeconds",
            TableInfo.Column("maxGapSeconds", "REAL", true, 0, null, 1))
        _columnsStaticSensorCheckSensorResults.put("p95IntervalSeconds",
            TableInfo.Column("p95IntervalSeconds", "REAL", true, 0, null, 1))
        _columnsStaticSensorCheckSensorResults.put("p99IntervalSeconds",
            TableInfo.Column("p99IntervalSeconds", "REAL", true, 0, null, 1))
        _columnsStaticSensorCheckSensorResults.put("burstShare",
            TableInfo.Column("burstShare", "REAL", true, 0, null, 1))
        _columnsStaticSensorCheckSensorResults.put("name", TableInfo.Column("name", "TEXT", false, 0,
            null, 1))
        _columnsStaticSensorCheckSensorResults.put("vendor", TableInfo.Column("vendor", "TEXT", false,
            0, null, 1))
        _columnsStaticSensorCheckSensorResults.put("version",
            TableInfo.Column("version", "INTEGER", false, 0, null, 1))
        _columnsStaticSensorCheckSensorResults.put("resolution",
            TableInfo.Column("resolution", "REAL", false, 0, null, 1))
        _columnsStaticSensorCheckSensorResults.put("maximumRange",
            TableInfo.Column("maximumRange", "REAL", false, 0, null, 1))
        _columnsStaticSensorCheckSensorResults.put("minimumDelayMicroseconds",
            TableInfo.Column("minimumDelayMicroseconds", "INTEGER", false, 0, null, 1))
        _columnsStaticSensorCheckSensorResults.put("maximumDelayMicroseconds",
            TableInfo.Column("maximumDelayMicroseconds", "INTEGER", false, 0, null, 1))
        _columnsStaticSensorCheckSensorResults.put("reportingMode",
            TableInfo.Column("reportingMode", "INTEGER", false, 0, null, 1))
        _columnsStaticSensorCheckSensorResults.put("fifoReservedEventCount",
            TableInfo.Column("fifoReservedEventCount", "INTEGER", false, 0, null, 1))
        _columnsStaticSensorCheckSensorResults.put("fifoMaximumEventCount",
            TableInfo.Column("fifoMaximumEventCount", "INTEGER", false, 0, null, 1))
        _columnsStaticSensorCheckSensorResults.put("wakeUpSensor",
            TableInfo.Column("wakeUpSensor", "INTEGER", false, 0, null, 1))
        val _foreignKeysStaticSensorCheckSensorResults: MutableSet<TableInfo.ForeignKey> =
            mutableSetOf()
        // The results reference static_sensor_checks.id, not rides, so deleting a check removes
        // its results.
        _foreignKeysStaticSensorCheckSensorResults.add(TableInfo.ForeignKey("static_sensor_checks",
            "CASCADE", "NO ACTION", listOf("checkId"), listOf("id")))
        val _indicesStaticSensorCheckSensorResults: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesStaticSensorCheckSensorResults.add(TableInfo.Index("index_static_sensor_check_sensor_results_checkId",
            false, listOf("checkId"), listOf("ASC")))
        val _infoStaticSensorCheckSensorResults: TableInfo =
            TableInfo("static_sensor_check_sensor_results", _columnsStaticSensorCheckSensorResults,
            _foreignKeysStaticSensorCheckSensorResults, _indicesStaticSensorCheckSensorResults)
        val _existingStaticSensorCheckSensorResults: TableInfo =
            read(connection, "static_sensor_check_sensor_results")
        if (!_infoStaticSensorCheckSensorResults.equals(_existingStaticSensorCheckSensorResults)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |static_sensor_check_sensor_results(de.pridavio.data.local.entity.StaticSensorCheckSensorResultEntity).
              | Expected:
              |""".trimMargin() + _infoStaticSensorCheckSensorResults + """
              |
              | Found:
              |""".trimMargin() + _existingStaticSensorCheckSensorResults)
        }
        val _columnsStaticSensorCheckMetrics: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStaticSensorCheckMetrics.put("checkId", TableInfo.Column("checkId", "TEXT", true, 1,
            null, 1))
        _columnsStaticSensorCheckMetrics.put("sensorType", TableInfo.Column("sensorType", "INTEGER",
            true, 2, null, 1))
        // metricName is third in the key, so a check may hold several metrics per sensor type,
        // each under a distinct name.
        _columnsStaticSensorCheckMetrics.put("metricName", TableInfo.Column("metricName", "TEXT",
            true, 3, null, 1))
        _columnsStaticSensorCheckMetrics.put("metricValue", TableInfo.Column("metricValue", "REAL",
            true, 0, null, 1))
        _columnsStaticSensorCheckMetrics.put("unit", TableInfo.Column("unit", "TEXT", true, 0, null,
            1))
        val _foreignKeysStaticSensorCheckMetrics: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysStaticSensorCheckMetrics.add(TableInfo.ForeignKey("static_sensor_checks",
            "CASCADE", "NO ACTION", listOf("checkId"), listOf("id")))
        val _indicesStaticSensorCheckMetrics: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both metric indexes are expected alongside the three-column primary key. A stored table
        // missing either one fails validation.
        _indicesStaticSensorCheckMetrics.add(TableInfo.Index("index_static_sensor_check_metrics_checkId",
            false, listOf("checkId"), listOf("ASC")))
        // A two-column index on checkId and sensorType, ascending.
        _indicesStaticSensorCheckMetrics.add(TableInfo.Index("index_static_sensor_check_metrics_checkId_sensorType",
            false, listOf("checkId", "sensorType"), listOf("ASC", "ASC")))
        val _infoStaticSensorCheckMetrics: TableInfo =
            TableInfo("static_sensor_check_metrics", _columnsStaticSensorCheckMetrics,
            _foreignKeysStaticSensorCheckMetrics, _indicesStaticSensorCheckMetrics)
        val _existingStaticSensorCheckMetrics: TableInfo =
            read(connection, "static_sensor_check_metrics")
        if (!_infoStaticSensorCheckMetrics.equals(_existingStaticSensorCheckMetrics)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |static_sensor_check_metrics(de.pridavio.data.local.entity.StaticSensorCheckMetricEntity).
              | Expected:
              |""".trimMargin() + _infoStaticSensorCheckMetrics + """
              |
              | Found:
              |""".trimMargin() + _existingStaticSensorCheckMetrics)
        }
        // ride_research_overlays: overlayId is the single key column, and rideId links to rides.
        val _columnsRideResearchOverlays: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRideResearchOverlays.put("overlayId", TableInfo.Column("overlayId", "TEXT", true, 1,
            null, 1))
        _columnsRideResearchOverlays.put("rideId", TableInfo.Column("rideId", "TEXT", true, 0, null,
            1))
        _columnsRideResearchOverlays.put("artifactHash", TableInfo.Column("artifactHash", "TEXT",
            true, 0, null, 1))
        _columnsRideResearchOverlays.put("rideExportSha256", TableInfo.Column("rideExportSha256",
            "TEXT", true, 0, null, 1))
        _columnsRideResearchOverlays.put("formatVersion", TableInfo.Column("formatVersion", "INTEGER",
            true, 0, null, 1))
        _columnsRideResearchOverlays.put("analysisContractVersion",
            TableInfo.Column("analysisContractVersion", "INTEGER", true, 0, null, 1))
        _columnsRideResearchOverlays.put("analysisType", TableInfo.Column("analysisType", "TEXT",
            true, 0, null, 1))
        _columnsRideResearchOverlays.put("analysisMethod", TableInfo.Column("analysisMethod", "TEXT",
            true, 0, null, 1))
        _columnsRideResearchOverlays.put("analysisPipelineVersion",
            TableInfo.Column("analysisPipelineVersion", "TEXT", true, 0, null, 1))
        _columnsRideResearchOverlays.put("sourceExportFormatVersion",
            TableInfo.Column("sourceExportFormatVersion", "INTEGER", true, 0, null, 1))
        _columnsRideResearchOverlays.put("sourcePlatform", TableInfo.Column("sourcePlatform", "TEXT",
            true, 0, null, 1))
        _columnsRideResearchOverlays.put("timeBasis", TableInfo.Column("timeBasis", "TEXT", true, 0,
            null, 1))
        _columnsRideResearchOverlays.put("timeWindowSemantics",
            TableInfo.Column("timeWindowSemantics", "TEXT", true, 0, null, 1))
        _columnsRideResearchOverlays.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0,
            null, 1))
        _columnsRideResearchOverlays.put("importedAtEpochMillis",
            TableInfo.Column("importedAtEpochMillis", "INTEGER", true, 0, null, 1))
        _columnsRideResearchOverlays.put("sourceRideFingerprint",
            TableInfo.Column("sourceRideFingerprint", "TEXT", true, 0, null, 1))
        _columnsRideResearchOverlays.put("sourceRideFingerprintAlgorithm",
            TableInfo.Column("sourceRideFingerprintAlgorithm", "TEXT", true, 0, null, 1))
        _columnsRideResearchOverlays.put("windowCount", TableInfo.Column("windowCount", "INTEGER",
            true, 0, null, 1))
        _columnsRideResearchOverlays.put("provenance", TableInfo.Column("provenance", "TEXT", true, 0,
            null, 1))
        val _foreignKeysRideResearchOverlays: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysRideResearchOverlays.add(TableInfo.ForeignKey("rides", "CASCADE", "NO ACTION", listOf("rideId"),
            listOf("id")))
        val _indicesRideResearchOverlays: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRideResearchOverlays.add(TableInfo.Index("index_ride_research_overlays_rideId",
            false, listOf("rideId"), listOf("ASC")))
        // The true flag makes this index unique, in line with CREATE UNIQUE INDEX on artifactHash.
        // A stored non-unique index of the same name would fail validation.
        _indicesRideResearchOverlays.add(TableInfo.Index("index_ride_research_overlays_artifactHash",
            true, listOf("artifactHash"), listOf("ASC")))
        val _infoRideResearchOverlays: TableInfo = TableInfo("ride_research_overlays",
            _columnsRideResearchOverlays, _foreignKeysRideResearchOverlays,
            _indicesRideResearchOverlays)
        val _existingRideResearchOverlays: TableInfo =
            read(connection, "ride_research_overlays")
        if (!_infoRideResearchOverlays.equals(_existingRideResearchOverlays)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ride_research_overlays(de.pridavio.data.local.entity.RideResearchOverlayEntity).
              | Expected:
              |""".trimMargin() + _infoRideResearchOverlays + """
              |
              | Found:
              |""".trimMargin() + _existingRideResearchOverlays)
        }
        // Overlay windows, keyed by overlayId and windowStartSeconds.
        val _columnsRideResearchOverlayWindows: MutableMap<String, TableInfo.Column> =
            mutableMapOf()
        _columnsRideResearchOverlayWindows.put("overlayId", TableInfo.Column("overlayId", "TEXT",
            true, 1, null, 1))
        // A REAL column at key position 2, so windows are told apart by exact floating-point start
        // values.
        _columnsRideResearchOverlayWindows.put("windowStartSeconds",
            TableInfo.Column("windowStartSeconds", "REAL", true, 2, null, 1))
        _columnsRideResearchOverlayWindows.put("windowEndSeconds",
            TableInfo.Column("windowEndSeconds", "REAL", true, 0, null, 1))
        _columnsRideResearchOverlayWindows.put("sourceWindowIndex",
            TableInfo.Column("sourceWindowIndex", "INTEGER", false, 0, null, 1))
        _columnsRideResearchOverlayWindows.put("activityClass",
            TableInfo.Column("activityClass", "TEXT", true, 0, null, 1))
        _columnsRideResearchOverlayWindows.put("activityProvenance",
            TableInfo.Column("activityProvenance", "TEXT", true, 0, null, 1))
        _columnsRideResearchOverlayWindows.put("qualityFlags",
            TableInfo.Column("qualityFlags", "TEXT", true, 0, null, 1))
        val _foreignKeysRideResearchOverlayWindows: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The foreign key references ride_research_overlays.overlayId. This is the second step of
        // the cascade that starts when a ride is deleted.
        _foreignKeysRideResearchOverlayWindows.add(TableInfo.ForeignKey("ride_research_overlays",
            "CASCADE", "NO ACTION", listOf("overlayId"), listOf("overlayId")))
        val _indicesRideResearchOverlayWindows: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRideResearchOverlayWindows.add(TableInfo.Index("index_ride_research_overlay_windows_overlayId",
            false, listOf("overlayId"), listOf("ASC")))
        val _infoRideResearchOverlayWindows: TableInfo =
            TableInfo("ride_research_overlay_windows", _columnsRideResearchOverlayWindows,
            _foreignKeysRideResearchOverlayWindows, _indicesRideResearchOverlayWindows)
        val _existingRideResearchOverlayWindows: TableInfo =
            read(connection, "ride_research_overlay_windows")
        if (!_infoRideResearchOverlayWindows.equals(_existingRideResearchOverlayWindows)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ride_research_overlay_windows(de.pridavio.data.local.entity.RideResearchOverlayWindowEntity).
              | Expected:
              |""".trimMargin() + _infoRideResearchOverlayWindows + """
              |
              | Found:
              |""".trimMargin() + _existingRideResearchOverlayWindows)
        }
        // research_uploads is keyed by localUploadId and has no foreign key, so uploads are not
        // deleted along with rides or checks.
        val _columnsResearchUploads: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsResearchUploads.put("localUploadId", TableInfo.Column("localUploadId", "TEXT", true,
            1, null, 1))
        _columnsResearchUploads.put("artifactType", TableInfo.Column("artifactType", "TEXT", true, 0,
            null, 1))
        _columnsResearchUploads.put("sourceEntityId", TableInfo.Column("sourceEntityId", "TEXT", true,
            0, null, 1))
        _columnsResearchUploads.put("artifactSha256", TableInfo.Column("artifactSha256", "TEXT", true,
            0, null, 1))
        _columnsResearchUploads.put("artifactPath", TableInfo.Column("artifactPath", "TEXT", true, 0,
            null, 1))
        _columnsResearchUploads.put("artifactSizeBytes", TableInfo.Column("artifactSizeBytes",
            "INTEGER", true, 0, null, 1))
        _columnsResearchUploads.put("sourceFingerprint", TableInfo.Column("sourceFingerprint", "TEXT",
            false, 0, null, 1))
        _columnsResearchUploads.put("state", TableInfo.Column("state", "TEXT", true, 0, null, 1))
        _columnsResearchUploads.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true,
            0, null, 1))
        _columnsResearchUploads.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, 1))
        _columnsResearchUploads.put("lastAttemptAt", TableInfo.Column("lastAttemptAt", "INTEGER",
            false, 0, null, 1))
        _columnsResearchUploads.put("uploadedAt", TableInfo.Column("uploadedAt", "INTEGER", false, 0,
            null, 1))
        _columnsResearchUploads.put("serverUploadId", TableInfo.Column("serverUploadId", "TEXT",
            false, 0, null, 1))
        _columnsResearchUploads.put("serverStatus", TableInfo.Column("serverStatus", "TEXT", false, 0,
            null, 1))
        _columnsResearchUploads.put("lastErrorCode", TableInfo.Column("lastErrorCode", "TEXT", false,
            0, null, 1))
        val _foreignKeysResearchUploads: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // research_uploads declares three indexes, added below. All three must exist with the same
        // names, uniqueness and column order.
        val _indicesResearchUploads: MutableSet<TableInfo.Index> = mutableSetOf()
        // This is the only unique index on research_uploads, matching CREATE UNIQUE INDEX on
        // artifactSha256.
        _indicesResearchUploads.add(TableInfo.Index("index_research_uploads_artifactSha256", true,
            listOf("artifactSha256"), listOf("ASC")))
        _indicesResearchUploads.add(TableInfo.Index("index_research_uploads_state", false,
            listOf("state"), listOf("ASC")))
        // Columns in the order artifactType, then sourceEntityId. Reversing the order here or in
        // the CREATE statement would break validation.
        _indicesResearchUploads.add(TableInfo.Index("index_research_uploads_artifactType_sourceEntityId",
            false, listOf("artifactType", "sourceEntityId"), listOf("ASC", "ASC")))
        val _infoResearchUploads: TableInfo = TableInfo("research_uploads", _columnsResearchUploads,
            _foreignKeysResearchUploads, _indicesResearchUploads)
        val _existingResearchUploads: TableInfo = read(connection, "research_uploads")
        if (!_infoResearchUploads.equals(_existingResearchUploads)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |research_uploads(de.pridavio.data.local.entity.ResearchUploadEntity).
              | Expected:
              |""".trimMargin() + _infoResearchUploads + """
              |
              | Found:
              |""".trimMargin() + _existingResearchUploads)
        }
        // Reached only when all twelve tables matched. The null message means there is nothing to
        // report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    // Handed to Room, which calls these callbacks while it opens or upgrades the file.
    return _openDelegate
  }

  /**
   * Lists the tables whose changes Room tracks for observable queries. A table missing here would
   * not notify its observers, so the list must follow the tables in createAllTables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty because the schema declares no FTS shadow tables and no views.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The twelve tables in creation order. Each name must match its table exactly, because change
    // tracking is keyed by table name.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "rides", "sensor_samples",
        "location_samples", "ride_sensor_metadata", "ride_diagnostics",
        "sensor_delivery_diagnostics", "static_sensor_checks", "static_sensor_check_sensor_results",
        "static_sensor_check_metrics", "ride_research_overlays", "ride_research_overlay_windows",
        "research_uploads")
  }

  /**
   * Deletes all rows from every entity table but keeps the tables and indexes.
   */
  public override fun clearAllTables() {
    // The true argument tells Room the schema has foreign keys, so it can handle them while the
    // parent and child tables are emptied. Every table is named explicitly, including the
    // independent upload and check tables.
    super.performClear(true, "rides", "sensor_samples", "location_samples", "ride_sensor_metadata",
        "ride_diagnostics", "sensor_delivery_diagnostics", "static_sensor_checks",
        "static_sensor_check_sensor_results", "static_sensor_check_metrics",
        "ride_research_overlays", "ride_research_overlay_windows", "research_uploads")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs. Room uses this to
   * check that the required converters are available to the database.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each entry asks the DAO implementation's companion for its own list, so this map changes
    // whenever a DAO's query types change.
    _typeConvertersMap.put(RideDao::class, RideDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SensorSampleDao::class, SensorSampleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LocationSampleDao::class, LocationSampleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RideSensorMetadataDao::class,
        RideSensorMetadataDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RideDiagnosticsDao::class,
        RideDiagnosticsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SensorDeliveryDiagnosticDao::class,
        SensorDeliveryDiagnosticDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StaticSensorCheckDao::class,
        StaticSensorCheckDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RideResearchOverlayDao::class,
        RideResearchOverlayDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ResearchUploadDao::class,
        ResearchUploadDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns a new empty set on each call, because this database declares no auto-migration specs.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns a new empty list on each call, so no automatic migration steps come from this class.
   * The autoMigrationSpecs argument is not read.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Reading value builds the DAO on first access and returns that same instance afterwards.
   */
  public override fun rideDao(): RideDao = _rideDao.value

  public override fun sensorSampleDao(): SensorSampleDao = _sensorSampleDao.value

  public override fun locationSampleDao(): LocationSampleDao = _locationSampleDao.value

  /**
   * Same lazy accessor pattern: the first call creates the DAO, and later calls reuse it.
   */
  public override fun rideSensorMetadataDao(): RideSensorMetadataDao = _rideSensorMetadataDao.value

  public override fun rideDiagnosticsDao(): RideDiagnosticsDao = _rideDiagnosticsDao.value

  public override fun sensorDeliveryDiagnosticDao(): SensorDeliveryDiagnosticDao =
      _sensorDeliveryDiagnosticDao.value

  public override fun staticSensorCheckDao(): StaticSensorCheckDao = _staticSensorCheckDao.value

  public override fun rideResearchOverlayDao(): RideResearchOverlayDao = _rideResearchOverlayDao.value

  public override fun researchUploadDao(): ResearchUploadDao = _researchUploadDao.value
}
