/*
 * Stores and reads ride records in the rides table of a RoomDatabase, implementing RideDao with
 * hand-written SQL over SQLiteStatement. Rows are written by insert, which binds all eighteen
 * RideEntity fields through one insert adapter built at construction, and changed by finalizeRide,
 * which sets a ride's status, end times and stop reason; both run inside write transactions. The
 * suspend reads run through performSuspending as read-only calls and map each result row into
 * RideEntity, RideFingerprintRow, a count or a list of ids. observeRideSummaries and
 * observeRideSummary instead return Flows that run their query again whenever rides,
 * sensor_samples, location_samples or ride_diagnostics change. Every read prepares its own
 * statement and closes it in a finally block, so the database and the adapter are the only state
 * shared between calls.
 */
package de.pridavio.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import de.pridavio.data.local.entity.RideEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * The local names in this class start with underscores, which the LocalVariableName inspection
 * would otherwise flag.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class RideDao_Impl(
  __db: RoomDatabase,
) : RideDao {
  /**
   * Every method runs its SQL through this database, either via performSuspending or via
   * createFlow, and never holds on to a connection after the call ends.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call, so the INSERT text and the binding code
   * are set up a single time per instance.
   */
  private val __insertAdapterOfRideEntity: EntityInsertAdapter<RideEntity>
  init {
    this.__db = __db
    // The adapter pairs the INSERT text with bind; the eighteen column names, the eighteen
    // question marks and the eighteen bind indices must stay in the same order, or values land in
    // the wrong columns.
    this.__insertAdapterOfRideEntity = object : EntityInsertAdapter<RideEntity>() {
      // OR ABORT makes a constraint violation, such as a second row clashing on a unique column,
      // fail the statement with an error and undo its change instead of replacing or skipping the
      // existing row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `rides` (`id`,`startedAtEpochMillis`,`startedElapsedRealtimeNanos`,`endedAtEpochMillis`,`endedElapsedRealtimeNanos`,`status`,`stopReason`,`appVersion`,`captureSchemaVersion`,`deviceModel`,`motorcycleManufacturer`,`motorcycleModel`,`mountingType`,`mountPosition`,`vibrationDamper`,`vehicleType`,`vehicleManufacturer`,`vehicleModel`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Indices are 1-based and follow the column list in createQuery: index 1 is id, index 6 is
      // status, index 18 is vehicleModel.
      protected override fun bind(statement: SQLiteStatement, entity: RideEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.startedAtEpochMillis)
        statement.bindLong(3, entity.startedElapsedRealtimeNanos)
        // The nullable end fields are copied to a local so the null check and the bind see the
        // same value; null is written as SQL NULL, which the read methods detect with isNull and
        // turn back into null.
        val _tmpEndedAtEpochMillis: Long? = entity.endedAtEpochMillis
        if (_tmpEndedAtEpochMillis == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpEndedAtEpochMillis)
        }
        // Same null handling as the end time in millis: a null end value stores NULL at index 5
        // rather than a number.
        val _tmpEndedElapsedRealtimeNanos: Long? = entity.endedElapsedRealtimeNanos
        if (_tmpEndedElapsedRealtimeNanos == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpEndedElapsedRealtimeNanos)
        }
        // The read queries compare status against literal strings such as RECORDING or COMPLETED,
        // so a status stored here only matches those filters when spelled exactly the same,
        // including case.
        statement.bindText(6, entity.status)
        // A null stopReason is stored as NULL at index 7; finalizeRide later fills this column
        // with a non-null value.
        val _tmpStopReason: String? = entity.stopReason
        if (_tmpStopReason == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpStopReason)
        }
        statement.bindText(8, entity.appVersion)
        // SQLite stores integers as 64-bit, so the Int is widened here and narrowed again with
        // toInt on every read; a value such as 3 becomes 3L in the table and 3 when read back.
        statement.bindLong(9, entity.captureSchemaVersion.toLong())
        statement.bindText(10, entity.deviceModel)
        statement.bindText(11, entity.motorcycleManufacturer)
        statement.bindText(12, entity.motorcycleModel)
        statement.bindText(13, entity.mountingType)
        statement.bindText(14, entity.mountPosition)
        statement.bindText(15, entity.vibrationDamper)
        statement.bindText(16, entity.vehicleType)
        statement.bindText(17, entity.vehicleManufacturer)
        statement.bindText(18, entity.vehicleModel)
      }
    }
  }

  /**
   * performSuspending is called with isReadOnly false and inTransaction true, so the insert runs
   * inside a write transaction; a failing constraint throws out of this call and nothing is
   * stored.
   */
  public override suspend fun insert(ride: RideEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRideEntity.insert(_connection, ride)
  }

  /**
   * Returns every ride whose status is exactly RECORDING, in whatever order SQLite produces since
   * there is no ORDER BY; with no such rides the result is an empty list, never null.
   */
  public override suspend fun findRecordingRides(): List<RideEntity> {
    val _sql: String = "SELECT * FROM rides WHERE status = 'RECORDING'"
    // The flags mark the call as read-only and outside a transaction, so it only needs a reader
    // connection.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because SELECT * returns them in table order;
        // getColumnIndexOrThrow throws if a name is missing from the result, so a renamed column
        // fails here instead of reading the wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startedAtEpochMillis")
        val _columnIndexOfStartedElapsedRealtimeNanos: Int = getColumnIndexOrThrow(_stmt,
            "startedElapsedRealtimeNanos")
        val _columnIndexOfEndedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "endedAtEpochMillis")
        val _columnIndexOfEndedElapsedRealtimeNanos: Int = getColumnIndexOrThrow(_stmt,
            "endedElapsedRealtimeNanos")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStopReason: Int = getColumnIndexOrThrow(_stmt, "stopReason")
        val _columnIndexOfAppVersion: Int = getColumnIndexOrThrow(_stmt, "appVersion")
        val _columnIndexOfCaptureSchemaVersion: Int = getColumnIndexOrThrow(_stmt,
            "captureSchemaVersion")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "deviceModel")
        val _columnIndexOfMotorcycleManufacturer: Int = getColumnIndexOrThrow(_stmt,
            "motorcycleManufacturer")
        val _columnIndexOfMotorcycleModel: Int = getColumnIndexOrThrow(_stmt, "motorcycleModel")
        val _columnIndexOfMountingType: Int = getColumnIndexOrThrow(_stmt, "mountingType")
        val _columnIndexOfMountPosition: Int = getColumnIndexOrThrow(_stmt, "mountPosition")
        val _columnIndexOfVibrationDamper: Int = getColumnIndexOrThrow(_stmt, "vibrationDamper")
        val _columnIndexOfVehicleType: Int = getColumnIndexOrThrow(_stmt, "vehicleType")
        val _columnIndexOfVehicleManufacturer: Int = getColumnIndexOrThrow(_stmt,
            "vehicleManufacturer")
        val _columnIndexOfVehicleModel: Int = getColumnIndexOrThrow(_stmt, "vehicleModel")
        // Filled one row per step; step returns false once the result set is exhausted, which ends
        // the loop.
        val _result: MutableList<RideEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RideEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpStartedElapsedRealtimeNanos: Long
          _tmpStartedElapsedRealtimeNanos = _stmt.getLong(_columnIndexOfStartedElapsedRealtimeNanos)
          val _tmpEndedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtEpochMillis)) {
            _tmpEndedAtEpochMillis = null
          } else {
            _tmpEndedAtEpochMillis = _stmt.getLong(_columnIndexOfEndedAtEpochMillis)
          }
          val _tmpEndedElapsedRealtimeNanos: Long?
          if (_stmt.isNull(_columnIndexOfEndedElapsedRealtimeNanos)) {
            _tmpEndedElapsedRealtimeNanos = null
          } else {
            _tmpEndedElapsedRealtimeNanos = _stmt.getLong(_columnIndexOfEndedElapsedRealtimeNanos)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpStopReason: String?
          if (_stmt.isNull(_columnIndexOfStopReason)) {
            _tmpStopReason = null
          } else {
            _tmpStopReason = _stmt.getText(_columnIndexOfStopReason)
          }
          val _tmpAppVersion: String
          _tmpAppVersion = _stmt.getText(_columnIndexOfAppVersion)
          val _tmpCaptureSchemaVersion: Int
          // The stored Long is narrowed to Int; values written by insert started as Int, so they
          // come back unchanged.
          _tmpCaptureSchemaVersion = _stmt.getLong(_columnIndexOfCaptureSchemaVersion).toInt()
          val _tmpDeviceModel: String
          _tmpDeviceModel = _stmt.getText(_columnIndexOfDeviceModel)
          val _tmpMotorcycleManufacturer: String
          _tmpMotorcycleManufacturer = _stmt.getText(_columnIndexOfMotorcycleManufacturer)
          val _tmpMotorcycleModel: String
          _tmpMotorcycleModel = _stmt.getText(_columnIndexOfMotorcycleModel)
          val _tmpMountingType: String
          _tmpMountingType = _stmt.getText(_columnIndexOfMountingType)
          val _tmpMountPosition: String
          _tmpMountPosition = _stmt.getText(_columnIndexOfMountPosition)
          val _tmpVibrationDamper: String
          _tmpVibrationDamper = _stmt.getText(_columnIndexOfVibrationDamper)
          val _tmpVehicleType: String
          _tmpVehicleType = _stmt.getText(_columnIndexOfVehicleType)
          val _tmpVehicleManufacturer: String
          _tmpVehicleManufacturer = _stmt.getText(_columnIndexOfVehicleManufacturer)
          val _tmpVehicleModel: String
          _tmpVehicleModel = _stmt.getText(_columnIndexOfVehicleModel)
          // Arguments are positional, so their order must match the RideEntity constructor
          // parameters exactly; swapping two String fields here would compile and silently
          // exchange their values.
          _item = RideEntity(_tmpId,_tmpStartedAtEpochMillis,_tmpStartedElapsedRealtimeNanos,_tmpEndedAtEpochMillis,_tmpEndedElapsedRealtimeNanos,_tmpStatus,_tmpStopReason,_tmpAppVersion,_tmpCaptureSchemaVersion,_tmpDeviceModel,_tmpMotorcycleManufacturer,_tmpMotorcycleModel,_tmpMountingType,_tmpMountPosition,_tmpVibrationDamper,_tmpVehicleType,_tmpVehicleManufacturer,_tmpVehicleModel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one ride by id and returns null when no row matches; only the first matching row is
   * stepped and mapped.
   */
  public override suspend fun findById(rideId: String): RideEntity? {
    val _sql: String = "SELECT * FROM rides WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are numbered from 1, and this query has a single one for the id.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, rideId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startedAtEpochMillis")
        val _columnIndexOfStartedElapsedRealtimeNanos: Int = getColumnIndexOrThrow(_stmt,
            "startedElapsedRealtimeNanos")
        val _columnIndexOfEndedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "endedAtEpochMillis")
        val _columnIndexOfEndedElapsedRealtimeNanos: Int = getColumnIndexOrThrow(_stmt,
            "endedElapsedRealtimeNanos")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStopReason: Int = getColumnIndexOrThrow(_stmt, "stopReason")
        val _columnIndexOfAppVersion: Int = getColumnIndexOrThrow(_stmt, "appVersion")
        val _columnIndexOfCaptureSchemaVersion: Int = getColumnIndexOrThrow(_stmt,
            "captureSchemaVersion")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "deviceModel")
        val _columnIndexOfMotorcycleManufacturer: Int = getColumnIndexOrThrow(_stmt,
            "motorcycleManufacturer")
        val _columnIndexOfMotorcycleModel: Int = getColumnIndexOrThrow(_stmt, "motorcycleModel")
        val _columnIndexOfMountingType: Int = getColumnIndexOrThrow(_stmt, "mountingType")
        val _columnIndexOfMountPosition: Int = getColumnIndexOrThrow(_stmt, "mountPosition")
        val _columnIndexOfVibrationDamper: Int = getColumnIndexOrThrow(_stmt, "vibrationDamper")
        val _columnIndexOfVehicleType: Int = getColumnIndexOrThrow(_stmt, "vehicleType")
        val _columnIndexOfVehicleManufacturer: Int = getColumnIndexOrThrow(_stmt,
            "vehicleManufacturer")
        val _columnIndexOfVehicleModel: Int = getColumnIndexOrThrow(_stmt, "vehicleModel")
        val _result: RideEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpStartedElapsedRealtimeNanos: Long
          _tmpStartedElapsedRealtimeNanos = _stmt.getLong(_columnIndexOfStartedElapsedRealtimeNanos)
          val _tmpEndedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtEpochMillis)) {
            _tmpEndedAtEpochMillis = null
          } else {
            _tmpEndedAtEpochMillis = _stmt.getLong(_columnIndexOfEndedAtEpochMillis)
          }
          val _tmpEndedElapsedRealtimeNanos: Long?
          if (_stmt.isNull(_columnIndexOfEndedElapsedRealtimeNanos)) {
            _tmpEndedElapsedRealtimeNanos = null
          } else {
            _tmpEndedElapsedRealtimeNanos = _stmt.getLong(_columnIndexOfEndedElapsedRealtimeNanos)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpStopReason: String?
          if (_stmt.isNull(_columnIndexOfStopReason)) {
            _tmpStopReason = null
          } else {
            _tmpStopReason = _stmt.getText(_columnIndexOfStopReason)
          }
          val _tmpAppVersion: String
          _tmpAppVersion = _stmt.getText(_columnIndexOfAppVersion)
          val _tmpCaptureSchemaVersion: Int
          _tmpCaptureSchemaVersion = _stmt.getLong(_columnIndexOfCaptureSchemaVersion).toInt()
          val _tmpDeviceModel: String
          _tmpDeviceModel = _stmt.getText(_columnIndexOfDeviceModel)
          val _tmpMotorcycleManufacturer: String
          _tmpMotorcycleManufacturer = _stmt.getText(_columnIndexOfMotorcycleManufacturer)
          val _tmpMotorcycleModel: String
          _tmpMotorcycleModel = _stmt.getText(_columnIndexOfMotorcycleModel)
          val _tmpMountingType: String
          _tmpMountingType = _stmt.getText(_columnIndexOfMountingType)
          val _tmpMountPosition: String
          _tmpMountPosition = _stmt.getText(_columnIndexOfMountPosition)
          val _tmpVibrationDamper: String
          _tmpVibrationDamper = _stmt.getText(_columnIndexOfVibrationDamper)
          val _tmpVehicleType: String
          _tmpVehicleType = _stmt.getText(_columnIndexOfVehicleType)
          val _tmpVehicleManufacturer: String
          _tmpVehicleManufacturer = _stmt.getText(_columnIndexOfVehicleManufacturer)
          val _tmpVehicleModel: String
          _tmpVehicleModel = _stmt.getText(_columnIndexOfVehicleModel)
          _result =
              RideEntity(_tmpId,_tmpStartedAtEpochMillis,_tmpStartedElapsedRealtimeNanos,_tmpEndedAtEpochMillis,_tmpEndedElapsedRealtimeNanos,_tmpStatus,_tmpStopReason,_tmpAppVersion,_tmpCaptureSchemaVersion,_tmpDeviceModel,_tmpMotorcycleManufacturer,_tmpMotorcycleModel,_tmpMountingType,_tmpMountPosition,_tmpVibrationDamper,_tmpVehicleType,_tmpVehicleManufacturer,_tmpVehicleModel)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns, for one ride, its id and capture schema version together with how many sensor and
   * location samples belong to it and the smallest and largest monotonic timestamp of each kind.
   */
  public override suspend fun findFingerprintRow(rideId: String): RideFingerprintRow? {
    // COUNT(*) gives 0 for a ride without samples, while MIN and MAX give NULL, which is why the
    // four timestamp fields are nullable: a ride with no sensor samples yields sensorSampleCount 0
    // and null first and last sensor timestamps. The outer WHERE means a missing ride yields no
    // row at all.
    val _sql: String = """
        |
        |        SELECT r.id AS rideId,
        |               r.captureSchemaVersion,
        |               (SELECT COUNT(*) FROM sensor_samples s WHERE s.rideId = r.id) AS sensorSampleCount,
        |               (SELECT COUNT(*) FROM location_samples l WHERE l.rideId = r.id) AS locationSampleCount,
        |               (SELECT MIN(eventTimestampNanos) FROM sensor_samples s WHERE s.rideId = r.id) AS firstSensorMonotonicNanos,
        |               (SELECT MAX(eventTimestampNanos) FROM sensor_samples s WHERE s.rideId = r.id) AS lastSensorMonotonicNanos,
        |               (SELECT MIN(elapsedRealtimeNanos) FROM location_samples l WHERE l.rideId = r.id) AS firstLocationMonotonicNanos,
        |               (SELECT MAX(elapsedRealtimeNanos) FROM location_samples l WHERE l.rideId = r.id) AS lastLocationMonotonicNanos
        |        FROM rides r
        |        WHERE r.id = ?
        |        
        """.trimMargin()
    // Read-only and outside a transaction, so the rides row and the two sample counts are read by
    // separate subqueries of one statement rather than one locked snapshot across calls.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, rideId)
        // Indices are fixed positions in the SELECT list rather than looked up by name, so adding,
        // removing or reordering a selected expression requires renumbering these eight values.
        val _cursorIndexOfRideId: Int = 0
        val _cursorIndexOfCaptureSchemaVersion: Int = 1
        val _cursorIndexOfSensorSampleCount: Int = 2
        val _cursorIndexOfLocationSampleCount: Int = 3
        val _cursorIndexOfFirstSensorMonotonicNanos: Int = 4
        val _cursorIndexOfLastSensorMonotonicNanos: Int = 5
        val _cursorIndexOfFirstLocationMonotonicNanos: Int = 6
        val _cursorIndexOfLastLocationMonotonicNanos: Int = 7
        val _result: RideFingerprintRow?
        if (_stmt.step()) {
          val _tmpRideId: String
          _tmpRideId = _stmt.getText(_cursorIndexOfRideId)
          val _tmpCaptureSchemaVersion: Int
          _tmpCaptureSchemaVersion = _stmt.getLong(_cursorIndexOfCaptureSchemaVersion).toInt()
          val _tmpSensorSampleCount: Long
          // Counts are read as Long and need no null check, because COUNT(*) never returns NULL.
          _tmpSensorSampleCount = _stmt.getLong(_cursorIndexOfSensorSampleCount)
          val _tmpLocationSampleCount: Long
          _tmpLocationSampleCount = _stmt.getLong(_cursorIndexOfLocationSampleCount)
          val _tmpFirstSensorMonotonicNanos: Long?
          if (_stmt.isNull(_cursorIndexOfFirstSensorMonotonicNanos)) {
            _tmpFirstSensorMonotonicNanos = null
          } else {
            _tmpFirstSensorMonotonicNanos = _stmt.getLong(_cursorIndexOfFirstSensorMonotonicNanos)
          }
          val _tmpLastSensorMonotonicNanos: Long?
          if (_stmt.isNull(_cursorIndexOfLastSensorMonotonicNanos)) {
            _tmpLastSensorMonotonicNanos = null
          } else {
            _tmpLastSensorMonotonicNanos = _stmt.getLong(_cursorIndexOfLastSensorMonotonicNanos)
          }
          val _tmpFirstLocationMonotonicNanos: Long?
          if (_stmt.isNull(_cursorIndexOfFirstLocationMonotonicNanos)) {
            _tmpFirstLocationMonotonicNanos = null
          } else {
            _tmpFirstLocationMonotonicNanos = _stmt.getLong(_cursorIndexOfFirstLocationMonotonicNanos)
          }
          val _tmpLastLocationMonotonicNanos: Long?
          if (_stmt.isNull(_cursorIndexOfLastLocationMonotonicNanos)) {
            _tmpLastLocationMonotonicNanos = null
          } else {
            _tmpLastLocationMonotonicNanos = _stmt.getLong(_cursorIndexOfLastLocationMonotonicNanos)
          }
          // Arguments follow the RideFingerprintRow constructor order, which matches the SELECT
          // list order above.
          _result =
              RideFingerprintRow(_tmpRideId,_tmpCaptureSchemaVersion,_tmpSensorSampleCount,_tmpLocationSampleCount,_tmpFirstSensorMonotonicNanos,_tmpLastSensorMonotonicNanos,_tmpFirstLocationMonotonicNanos,_tmpLastLocationMonotonicNanos)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the number of rows in rides; an empty table gives 0.
   */
  public override suspend fun count(): Long {
    val _sql: String = "SELECT COUNT(*) FROM rides"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // An aggregate query without GROUP BY returns one row even for an empty table, carrying
        // the value 0; the else branch also yields 0 if no row comes back.
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the ride with the largest startedAtEpochMillis, or null when the table is empty. Ties
   * on start time are broken by the larger id string: two rides started at 1000 with ids a and b
   * return b.
   */
  public override suspend fun findLatest(): RideEntity? {
    val _sql: String = "SELECT * FROM rides ORDER BY startedAtEpochMillis DESC, id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startedAtEpochMillis")
        val _columnIndexOfStartedElapsedRealtimeNanos: Int = getColumnIndexOrThrow(_stmt,
            "startedElapsedRealtimeNanos")
        val _columnIndexOfEndedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "endedAtEpochMillis")
        val _columnIndexOfEndedElapsedRealtimeNanos: Int = getColumnIndexOrThrow(_stmt,
            "endedElapsedRealtimeNanos")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStopReason: Int = getColumnIndexOrThrow(_stmt, "stopReason")
        val _columnIndexOfAppVersion: Int = getColumnIndexOrThrow(_stmt, "appVersion")
        val _columnIndexOfCaptureSchemaVersion: Int = getColumnIndexOrThrow(_stmt,
            "captureSchemaVersion")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "deviceModel")
        val _columnIndexOfMotorcycleManufacturer: Int = getColumnIndexOrThrow(_stmt,
            "motorcycleManufacturer")
        val _columnIndexOfMotorcycleModel: Int = getColumnIndexOrThrow(_stmt, "motorcycleModel")
        val _columnIndexOfMountingType: Int = getColumnIndexOrThrow(_stmt, "mountingType")
        val _columnIndexOfMountPosition: Int = getColumnIndexOrThrow(_stmt, "mountPosition")
        val _columnIndexOfVibrationDamper: Int = getColumnIndexOrThrow(_stmt, "vibrationDamper")
        val _columnIndexOfVehicleType: Int = getColumnIndexOrThrow(_stmt, "vehicleType")
        val _columnIndexOfVehicleManufacturer: Int = getColumnIndexOrThrow(_stmt,
            "vehicleManufacturer")
        val _columnIndexOfVehicleModel: Int = getColumnIndexOrThrow(_stmt, "vehicleModel")
        val _result: RideEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpStartedElapsedRealtimeNanos: Long
          _tmpStartedElapsedRealtimeNanos = _stmt.getLong(_columnIndexOfStartedElapsedRealtimeNanos)
          val _tmpEndedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtEpochMillis)) {
            _tmpEndedAtEpochMillis = null
          } else {
            _tmpEndedAtEpochMillis = _stmt.getLong(_columnIndexOfEndedAtEpochMillis)
          }
          val _tmpEndedElapsedRealtimeNanos: Long?
          if (_stmt.isNull(_columnIndexOfEndedElapsedRealtimeNanos)) {
            _tmpEndedElapsedRealtimeNanos = null
          } else {
            _tmpEndedElapsedRealtimeNanos = _stmt.getLong(_columnIndexOfEndedElapsedRealtimeNanos)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpStopReason: String?
          if (_stmt.isNull(_columnIndexOfStopReason)) {
            _tmpStopReason = null
          } else {
            _tmpStopReason = _stmt.getText(_columnIndexOfStopReason)
          }
          val _tmpAppVersion: String
          _tmpAppVersion = _stmt.getText(_columnIndexOfAppVersion)
          val _tmpCaptureSchemaVersion: Int
          _tmpCaptureSchemaVersion = _stmt.getLong(_columnIndexOfCaptureSchemaVersion).toInt()
          val _tmpDeviceModel: String
          _tmpDeviceModel = _stmt.getText(_columnIndexOfDeviceModel)
          val _tmpMotorcycleManufacturer: String
          _tmpMotorcycleManufacturer = _stmt.getText(_columnIndexOfMotorcycleManufacturer)
          val _tmpMotorcycleModel: String
          _tmpMotorcycleModel = _stmt.getText(_columnIndexOfMotorcycleModel)
          val _tmpMountingType: String
          _tmpMountingType = _stmt.getText(_columnIndexOfMountingType)
          val _tmpMountPosition: String
          _tmpMountPosition = _stmt.getText(_columnIndexOfMountPosition)
          val _tmpVibrationDamper: String
          _tmpVibrationDamper = _stmt.getText(_columnIndexOfVibrationDamper)
          val _tmpVehicleType: String
          _tmpVehicleType = _stmt.getText(_columnIndexOfVehicleType)
          val _tmpVehicleManufacturer: String
          _tmpVehicleManufacturer = _stmt.getText(_columnIndexOfVehicleManufacturer)
          val _tmpVehicleModel: String
          _tmpVehicleModel = _stmt.getText(_columnIndexOfVehicleModel)
          // Mapped with the same column order and null handling as findRecordingRides and
          // findById, so the three methods return identical objects for the same row.
          _result =
              RideEntity(_tmpId,_tmpStartedAtEpochMillis,_tmpStartedElapsedRealtimeNanos,_tmpEndedAtEpochMillis,_tmpEndedElapsedRealtimeNanos,_tmpStatus,_tmpStopReason,_tmpAppVersion,_tmpCaptureSchemaVersion,_tmpDeviceModel,_tmpMotorcycleManufacturer,_tmpMotorcycleModel,_tmpMountingType,_tmpMountPosition,_tmpVibrationDamper,_tmpVehicleType,_tmpVehicleManufacturer,_tmpVehicleModel)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the ids of rides whose status is COMPLETED, FAILED or INTERRUPTED, newest start first;
   * RECORDING rides and any other status are left out, and an empty list means none qualify.
   */
  public override suspend fun findExportableRideIds(): List<String> {
    val _sql: String =
        "SELECT id FROM rides WHERE status IN ('COMPLETED','FAILED','INTERRUPTED') ORDER BY startedAtEpochMillis DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only id is selected, so it is always column 0.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow of all rides with their sample counts and measurement quality, newest start
   * first, ties broken by larger id. The query runs when collection starts and again after any
   * change to one of the four listed tables, emitting a complete new list each time.
   */
  public override fun observeRideSummaries(): Flow<List<RideSummaryRow>> {
    // The two COUNT subqueries give 0 for rides without samples. The measurementQuality subquery
    // yields NULL when the ride has no ride_diagnostics row; if several rows match, SQLite returns
    // the value from the first one it finds.
    val _sql: String = """
        |
        |        SELECT r.id AS rideId,
        |               r.startedAtEpochMillis,
        |               r.startedElapsedRealtimeNanos,
        |               r.endedAtEpochMillis,
        |               r.endedElapsedRealtimeNanos,
        |               r.status,
        |               r.stopReason,
        |               r.appVersion,
        |               r.captureSchemaVersion,
        |               r.deviceModel,
        |               r.motorcycleManufacturer,
        |               r.motorcycleModel,
        |               r.mountingType,
        |               r.mountPosition,
        |               r.vibrationDamper,
        |               r.vehicleType,
        |               r.vehicleManufacturer,
        |               r.vehicleModel,
        |               (SELECT COUNT(*) FROM sensor_samples s WHERE s.rideId = r.id) AS sensorSampleCount,
        |               (SELECT COUNT(*) FROM location_samples l WHERE l.rideId = r.id) AS locationSampleCount,
        |               (SELECT measurementQuality FROM ride_diagnostics d WHERE d.rideId = r.id) AS measurementQuality
        |        FROM rides r
        |        ORDER BY r.startedAtEpochMillis DESC, r.id DESC
        |        
        """.trimMargin()
    // The inTransaction flag is false, and the array lists every table the query reads; a table
    // left out of it would not cause a new emission when its rows change.
    return createFlow(__db, false, arrayOf("sensor_samples", "location_samples", "ride_diagnostics",
        "rides")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are fixed positions in the SELECT list: 0 to 17 follow the rides columns in
        // order, 18 and 19 are the sample counts and 20 is measurementQuality.
        val _cursorIndexOfRideId: Int = 0
        val _cursorIndexOfStartedAtEpochMillis: Int = 1
        val _cursorIndexOfStartedElapsedRealtimeNanos: Int = 2
        val _cursorIndexOfEndedAtEpochMillis: Int = 3
        val _cursorIndexOfEndedElapsedRealtimeNanos: Int = 4
        val _cursorIndexOfStatus: Int = 5
        val _cursorIndexOfStopReason: Int = 6
        val _cursorIndexOfAppVersion: Int = 7
        val _cursorIndexOfCaptureSchemaVersion: Int = 8
        val _cursorIndexOfDeviceModel: Int = 9
        val _cursorIndexOfMotorcycleManufacturer: Int = 10
        val _cursorIndexOfMotorcycleModel: Int = 11
        val _cursorIndexOfMountingType: Int = 12
        val _cursorIndexOfMountPosition: Int = 13
        val _cursorIndexOfVibrationDamper: Int = 14
        val _cursorIndexOfVehicleType: Int = 15
        val _cursorIndexOfVehicleManufacturer: Int = 16
        val _cursorIndexOfVehicleModel: Int = 17
        val _cursorIndexOfSensorSampleCount: Int = 18
        val _cursorIndexOfLocationSampleCount: Int = 19
        val _cursorIndexOfMeasurementQuality: Int = 20
        // A new list is built on each run of the query, so each emission holds a full snapshot
        // rather than only the changed rows.
        val _result: MutableList<RideSummaryRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RideSummaryRow
          val _tmpRideId: String
          _tmpRideId = _stmt.getText(_cursorIndexOfRideId)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_cursorIndexOfStartedAtEpochMillis)
          val _tmpStartedElapsedRealtimeNanos: Long
          _tmpStartedElapsedRealtimeNanos = _stmt.getLong(_cursorIndexOfStartedElapsedRealtimeNanos)
          val _tmpEndedAtEpochMillis: Long?
          if (_stmt.isNull(_cursorIndexOfEndedAtEpochMillis)) {
            _tmpEndedAtEpochMillis = null
          } else {
            _tmpEndedAtEpochMillis = _stmt.getLong(_cursorIndexOfEndedAtEpochMillis)
          }
          val _tmpEndedElapsedRealtimeNanos: Long?
          if (_stmt.isNull(_cursorIndexOfEndedElapsedRealtimeNanos)) {
            _tmpEndedElapsedRealtimeNanos = null
          } else {
            _tmpEndedElapsedRealtimeNanos = _stmt.getLong(_cursorIndexOfEndedElapsedRealtimeNanos)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_cursorIndexOfStatus)
          val _tmpStopReason: String?
          if (_stmt.isNull(_cursorIndexOfStopReason)) {
            _tmpStopReason = null
          } else {
            _tmpStopReason = _stmt.getText(_cursorIndexOfStopReason)
          }
          val _tmpAppVersion: String
          _tmpAppVersion = _stmt.getText(_cursorIndexOfAppVersion)
          val _tmpCaptureSchemaVersion: Int
          _tmpCaptureSchemaVersion = _stmt.getLong(_cursorIndexOfCaptureSchemaVersion).toInt()
          val _tmpDeviceModel: String
          _tmpDeviceModel = _stmt.getText(_cursorIndexOfDeviceModel)
          val _tmpMotorcycleManufacturer: String
          _tmpMotorcycleManufacturer = _stmt.getText(_cursorIndexOfMotorcycleManufacturer)
          val _tmpMotorcycleModel: String
          _tmpMotorcycleModel = _stmt.getText(_cursorIndexOfMotorcycleModel)
          val _tmpMountingType: String
          _tmpMountingType = _stmt.getText(_cursorIndexOfMountingType)
          val _tmpMountPosition: String
          _tmpMountPosition = _stmt.getText(_cursorIndexOfMountPosition)
          val _tmpVibrationDamper: String
          _tmpVibrationDamper = _stmt.getText(_cursorIndexOfVibrationDamper)
          val _tmpVehicleType: String
          _tmpVehicleType = _stmt.getText(_cursorIndexOfVehicleType)
          val _tmpVehicleManufacturer: String
          _tmpVehicleManufacturer = _stmt.getText(_cursorIndexOfVehicleManufacturer)
          val _tmpVehicleModel: String
          _tmpVehicleModel = _stmt.getText(_cursorIndexOfVehicleModel)
          val _tmpSensorSampleCount: Long
          _tmpSensorSampleCount = _stmt.getLong(_cursorIndexOfSensorSampleCount)
          val _tmpLocationSampleCount: Long
          _tmpLocationSampleCount = _stmt.getLong(_cursorIndexOfLocationSampleCount)
          val _tmpMeasurementQuality: String?
          if (_stmt.isNull(_cursorIndexOfMeasurementQuality)) {
            _tmpMeasurementQuality = null
          } else {
            _tmpMeasurementQuality = _stmt.getText(_cursorIndexOfMeasurementQuality)
          }
          // Arguments follow the RideSummaryRow constructor order, which matches the SELECT list
          // and the fixed indices above.
          _item =
              RideSummaryRow(_tmpRideId,_tmpStartedAtEpochMillis,_tmpStartedElapsedRealtimeNanos,_tmpEndedAtEpochMillis,_tmpEndedElapsedRealtimeNanos,_tmpStatus,_tmpStopReason,_tmpAppVersion,_tmpCaptureSchemaVersion,_tmpDeviceModel,_tmpMotorcycleManufacturer,_tmpMotorcycleModel,_tmpMountingType,_tmpMountPosition,_tmpVibrationDamper,_tmpVehicleType,_tmpVehicleManufacturer,_tmpVehicleModel,_tmpSensorSampleCount,_tmpLocationSampleCount,_tmpMeasurementQuality)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow for one ride's summary that emits null while no ride with that id exists, for
   * example before it is inserted, and a new value after any change to the four listed tables,
   * including changes to other rides' samples.
   */
  public override fun observeRideSummary(rideId: String): Flow<RideSummaryRow?> {
    // Selects the same twenty-one columns as observeRideSummaries, so both methods can share
    // RideSummaryRow and the same fixed indices; the only difference is the WHERE clause on id.
    val _sql: String = """
        |
        |        SELECT r.id AS rideId,
        |               r.startedAtEpochMillis,
        |               r.startedElapsedRealtimeNanos,
        |               r.endedAtEpochMillis,
        |               r.endedElapsedRealtimeNanos,
        |               r.status,
        |               r.stopReason,
        |               r.appVersion,
        |               r.captureSchemaVersion,
        |               r.deviceModel,
        |               r.motorcycleManufacturer,
        |               r.motorcycleModel,
        |               r.mountingType,
        |               r.mountPosition,
        |               r.vibrationDamper,
        |               r.vehicleType,
        |               r.vehicleManufacturer,
        |               r.vehicleModel,
        |               (SELECT COUNT(*) FROM sensor_samples s WHERE s.rideId = r.id) AS sensorSampleCount,
        |               (SELECT COUNT(*) FROM location_samples l WHERE l.rideId = r.id) AS locationSampleCount,
        |               (SELECT measurementQuality FROM ride_diagnostics d WHERE d.rideId = r.id) AS measurementQuality
        |        FROM rides r
        |        WHERE r.id = ?
        |        
        """.trimMargin()
    // The table list matches observeRideSummaries because the query reads the same four tables.
    return createFlow(__db, false, arrayOf("sensor_samples", "location_samples", "ride_diagnostics",
        "rides")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The id is bound inside the block because the statement is prepared anew on every run of
        // the query, so each new emission binds it again.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, rideId)
        val _cursorIndexOfRideId: Int = 0
        val _cursorIndexOfStartedAtEpochMillis: Int = 1
        val _cursorIndexOfStartedElapsedRealtimeNanos: Int = 2
        val _cursorIndexOfEndedAtEpochMillis: Int = 3
        val _cursorIndexOfEndedElapsedRealtimeNanos: Int = 4
        val _cursorIndexOfStatus: Int = 5
        val _cursorIndexOfStopReason: Int = 6
        val _cursorIndexOfAppVersion: Int = 7
        val _cursorIndexOfCaptureSchemaVersion: Int = 8
        val _cursorIndexOfDeviceModel: Int = 9
        val _cursorIndexOfMotorcycleManufacturer: Int = 10
        val _cursorIndexOfMotorcycleModel: Int = 11
        val _cursorIndexOfMountingType: Int = 12
        val _cursorIndexOfMountPosition: Int = 13
        val _cursorIndexOfVibrationDamper: Int = 14
        val _cursorIndexOfVehicleType: Int = 15
        val _cursorIndexOfVehicleManufacturer: Int = 16
        val _cursorIndexOfVehicleModel: Int = 17
        val _cursorIndexOfSensorSampleCount: Int = 18
        val _cursorIndexOfLocationSampleCount: Int = 19
        val _cursorIndexOfMeasurementQuality: Int = 20
        val _result: RideSummaryRow?
        if (_stmt.step()) {
          val _tmpRideId: String
          _tmpRideId = _stmt.getText(_cursorIndexOfRideId)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_cursorIndexOfStartedAtEpochMillis)
          val _tmpStartedElapsedRealtimeNanos: Long
          _tmpStartedElapsedRealtimeNanos = _stmt.getLong(_cursorIndexOfStartedElapsedRealtimeNanos)
          val _tmpEndedAtEpochMillis: Long?
          if (_stmt.isNull(_cursorIndexOfEndedAtEpochMillis)) {
            _tmpEndedAtEpochMillis = null
          } else {
            _tmpEndedAtEpochMillis = _stmt.getLong(_cursorIndexOfEndedAtEpochMillis)
          }
          val _tmpEndedElapsedRealtimeNanos: Long?
          if (_stmt.isNull(_cursorIndexOfEndedElapsedRealtimeNanos)) {
            _tmpEndedElapsedRealtimeNanos = null
          } else {
            _tmpEndedElapsedRealtimeNanos = _stmt.getLong(_cursorIndexOfEndedElapsedRealtimeNanos)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_cursorIndexOfStatus)
          val _tmpStopReason: String?
          if (_stmt.isNull(_cursorIndexOfStopReason)) {
            _tmpStopReason = null
          } else {
            _tmpStopReason = _stmt.getText(_cursorIndexOfStopReason)
          }
          val _tmpAppVersion: String
          _tmpAppVersion = _stmt.getText(_cursorIndexOfAppVersion)
          val _tmpCaptureSchemaVersion: Int
          _tmpCaptureSchemaVersion = _stmt.getLong(_cursorIndexOfCaptureSchemaVersion).toInt()
          val _tmpDeviceModel: String
          _tmpDeviceModel = _stmt.getText(_cursorIndexOfDeviceModel)
          val _tmpMotorcycleManufacturer: String
          _tmpMotorcycleManufacturer = _stmt.getText(_cursorIndexOfMotorcycleManufacturer)
          val _tmpMotorcycleModel: String
          _tmpMotorcycleModel = _stmt.getText(_cursorIndexOfMotorcycleModel)
          val _tmpMountingType: String
          _tmpMountingType = _stmt.getText(_cursorIndexOfMountingType)
          val _tmpMountPosition: String
          _tmpMountPosition = _stmt.getText(_cursorIndexOfMountPosition)
          val _tmpVibrationDamper: String
          _tmpVibrationDamper = _stmt.getText(_cursorIndexOfVibrationDamper)
          val _tmpVehicleType: String
          _tmpVehicleType = _stmt.getText(_cursorIndexOfVehicleType)
          val _tmpVehicleManufacturer: String
          _tmpVehicleManufacturer = _stmt.getText(_cursorIndexOfVehicleManufacturer)
          val _tmpVehicleModel: String
          _tmpVehicleModel = _stmt.getText(_cursorIndexOfVehicleModel)
          val _tmpSensorSampleCount: Long
          _tmpSensorSampleCount = _stmt.getLong(_cursorIndexOfSensorSampleCount)
          val _tmpLocationSampleCount: Long
          _tmpLocationSampleCount = _stmt.getLong(_cursorIndexOfLocationSampleCount)
          val _tmpMeasurementQuality: String?
          if (_stmt.isNull(_cursorIndexOfMeasurementQuality)) {
            _tmpMeasurementQuality = null
          } else {
            _tmpMeasurementQuality = _stmt.getText(_cursorIndexOfMeasurementQuality)
          }
          _result =
              RideSummaryRow(_tmpRideId,_tmpStartedAtEpochMillis,_tmpStartedElapsedRealtimeNanos,_tmpEndedAtEpochMillis,_tmpEndedElapsedRealtimeNanos,_tmpStatus,_tmpStopReason,_tmpAppVersion,_tmpCaptureSchemaVersion,_tmpDeviceModel,_tmpMotorcycleManufacturer,_tmpMotorcycleModel,_tmpMountingType,_tmpMountPosition,_tmpVibrationDamper,_tmpVehicleType,_tmpVehicleManufacturer,_tmpVehicleModel,_tmpSensorSampleCount,_tmpLocationSampleCount,_tmpMeasurementQuality)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets status, end times and stopReason on one ride and returns how many rows the UPDATE
   * changed: 1 when a ride with that id exists, 0 when none does, so callers can detect an unknown
   * id.
   */
  public override suspend fun finalizeRide(
    rideId: String,
    status: String,
    endedAtEpochMillis: Long,
    endedElapsedRealtimeNanos: Long,
    stopReason: String,
  ): Int {
    // The WHERE clause checks only the id, not the current status, so calling this on a ride that
    // is already finalized overwrites its earlier status, end times and stop reason.
    val _sql: String = """
        |
        |        UPDATE rides
        |        SET status = ?,
        |            endedAtEpochMillis = ?,
        |            endedElapsedRealtimeNanos = ?,
        |            stopReason = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
    // Runs as a write inside a transaction, like insert.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding order follows the placeholders: status is 1, the two end times are 2 and 3,
        // stopReason is 4 and the id in WHERE is 5; moving a SET clause means renumbering these
        // indices.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endedAtEpochMillis)
        _argIndex = 3
        _stmt.bindLong(_argIndex, endedElapsedRealtimeNanos)
        _argIndex = 4
        _stmt.bindText(_argIndex, stopReason)
        _argIndex = 5
        _stmt.bindText(_argIndex, rideId)
        // An UPDATE returns no rows, so the result of step is not used; the call only executes the
        // statement.
        _stmt.step()
        // The changed-row count is read on the same connection right after step, before any other
        // statement could replace it; with an unknown id the UPDATE matches no rows and this
        // returns 0.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every field in this class is bound and read directly as text or long, so no type converters
   * are registered and the list is empty.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
