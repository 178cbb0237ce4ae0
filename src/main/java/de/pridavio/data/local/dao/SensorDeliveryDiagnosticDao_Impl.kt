/*
 * Stores and reads back diagnostic rows about sensor delivery for a ride, kept in the
 * sensor_delivery_diagnostics table. An insert adapter built once in init owns the INSERT text and
 * the mapping of each entity field onto its numbered placeholder. insert gives that adapter a
 * connection inside a write transaction and returns the new row id. findForRide takes the reverse
 * path: it resolves column positions by name, then turns each result row back into an entity in
 * event-time order. In both directions booleans travel as 1 and 0, and nullable fields travel as
 * SQL NULL.
 */
package de.pridavio.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import de.pridavio.data.local.entity.SensorDeliveryDiagnosticEntity

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class SensorDeliveryDiagnosticDao_Impl(
  private val db: RoomDatabase,
) : SensorDeliveryDiagnosticDao {
  /**
   * Built once in init and reused by every insert call; it prepares the statement from createQuery
   * and calls bind for the entity being inserted.
   */
  private val insertAdapter: EntityInsertAdapter<SensorDeliveryDiagnosticEntity>

  init {
    this.insertAdapter = object : EntityInsertAdapter<SensorDeliveryDiagnosticEntity>() {
      // INSERT OR ABORT makes a constraint violation fail this statement with an exception, rather
      // than replacing or skipping a row. nullif(?, 0) turns an id of 0 into NULL, so a new entity
      // with id 0 does not claim key 0; with an integer primary key, SQLite then assigns the id.
      // The 23 placeholders follow the column list order, which bind must mirror.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `sensor_delivery_diagnostics` (`id`,`rideId`,`eventType`,`eventElapsedRealtimeNanos`,`sensorType`,`sensorEventTimestampNanos`,`observedGapDurationNanos`,`callbackTotalCount`,`callbackCounts`,`lastCallbackElapsedNanos`,`staleDurationsNanos`,`rideState`,`serviceState`,`writerQueueDepth`,`writerReceivedSensorCount`,`writerPersistedSensorCount`,`writerReceivedLocationCount`,`writerPersistedLocationCount`,`lastLocationCallbackAgeNanos`,`screenInteractive`,`powerSaveMode`,`thermalStatus`,`detail`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement,
          entity: SensorDeliveryDiagnosticEntity) {
        // Placeholder numbers are 1-based and match the column list in createQuery. If a column
        // moved there without the numbers here changing, values would land in the wrong columns.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.rideId)
        statement.bindText(3, entity.eventType)
        statement.bindLong(4, entity.eventElapsedRealtimeNanos)
        // Nullable fields bind NULL explicitly rather than a default value, so a missing sensor
        // type stays distinct from type 0 when findForRide reads it back.
        val _tmpSensorType: Int? = entity.sensorType
        if (_tmpSensorType == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpSensorType.toLong())
        }
        val _tmpSensorEventTimestampNanos: Long? = entity.sensorEventTimestampNanos
        if (_tmpSensorEventTimestampNanos == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpSensorEventTimestampNanos)
        }
        val _tmpObservedGapDurationNanos: Long? = entity.observedGapDurationNanos
        if (_tmpObservedGapDurationNanos == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpObservedGapDurationNanos)
        }
        statement.bindLong(8, entity.callbackTotalCount)
        statement.bindText(9, entity.callbackCounts)
        statement.bindText(10, entity.lastCallbackElapsedNanos)
        statement.bindText(11, entity.staleDurationsNanos)
        statement.bindText(12, entity.rideState)
        statement.bindText(13, entity.serviceState)
        statement.bindLong(14, entity.writerQueueDepth)
        statement.bindLong(15, entity.writerReceivedSensorCount)
        statement.bindLong(16, entity.writerPersistedSensorCount)
        statement.bindLong(17, entity.writerReceivedLocationCount)
        statement.bindLong(18, entity.writerPersistedLocationCount)
        val _tmpLastLocationCallbackAgeNanos: Long? = entity.lastLocationCallbackAgeNanos
        if (_tmpLastLocationCallbackAgeNanos == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpLastLocationCallbackAgeNanos)
        }
        // Booleans are stored as integers: true binds 1 and false binds 0; findForRide reads any
        // nonzero value back as true.
        val _tmp: Int = if (entity.screenInteractive) 1 else 0
        statement.bindLong(20, _tmp.toLong())
        val _tmp_1: Int = if (entity.powerSaveMode) 1 else 0
        statement.bindLong(21, _tmp_1.toLong())
        statement.bindText(22, entity.thermalStatus)
        val _tmpDetail: String? = entity.detail
        if (_tmpDetail == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpDetail)
        }
      }
    }
  }

  /**
   * The flags ask for a writable connection inside a transaction. insertAndReturnId returns the
   * row id SQLite gave the new row, and an aborted insert surfaces as an exception instead of an
   * id.
   */
  public override suspend fun insert(row: SensorDeliveryDiagnosticEntity): Long = performSuspending(db, false, true) { _connection ->
    insertAdapter.insertAndReturnId(_connection, row)
  }

  public override suspend fun findForRide(rideId: String): List<SensorDeliveryDiagnosticEntity> {
    // Ties on event time are broken by id, so two events stamped with the same nanosecond come
    // back in the same order on every call.
    val _sql: String = "SELECT * FROM sensor_delivery_diagnostics WHERE rideId = ? ORDER BY eventElapsedRealtimeNanos, id"
    // Read-only and outside a transaction, since the work is a single SELECT.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, rideId)
        // SELECT * fixes no column order, so each position is looked up by name once, before the
        // loop. A column missing from the result throws here rather than yielding misread data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRideId: Int = getColumnIndexOrThrow(_stmt, "rideId")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _columnIndexOfEventElapsedRealtimeNanos: Int = getColumnIndexOrThrow(_stmt,
            "eventElapsedRealtimeNanos")
        val _columnIndexOfSensorType: Int = getColumnIndexOrThrow(_stmt, "sensorType")
        val _columnIndexOfSensorEventTimestampNanos: Int = getColumnIndexOrThrow(_stmt,
            "sensorEventTimestampNanos")
        val _columnIndexOfObservedGapDurationNanos: Int = getColumnIndexOrThrow(_stmt,
            "observedGapDurationNanos")
        val _columnIndexOfCallbackTotalCount: Int = getColumnIndexOrThrow(_stmt,
            "callbackTotalCount")
        val _columnIndexOfCallbackCounts: Int = getColumnIndexOrThrow(_stmt, "callbackCounts")
        val _columnIndexOfLastCallbackElapsedNanos: Int = getColumnIndexOrThrow(_stmt,
            "lastCallbackElapsedNanos")
        val _columnIndexOfStaleDurationsNanos: Int = getColumnIndexOrThrow(_stmt,
            "staleDurationsNanos")
        val _columnIndexOfRideState: Int = getColumnIndexOrThrow(_stmt, "rideState")
        val _columnIndexOfServiceState: Int = getColumnIndexOrThrow(_stmt, "serviceState")
        val _columnIndexOfWriterQueueDepth: Int = getColumnIndexOrThrow(_stmt, "writerQueueDepth")
        val _columnIndexOfWriterReceivedSensorCount: Int = getColumnIndexOrThrow(_stmt,
            "writerReceivedSensorCount")
        val _columnIndexOfWriterPersistedSensorCount: Int = getColumnIndexOrThrow(_stmt,
            "writerPersistedSensorCount")
        val _columnIndexOfWriterReceivedLocationCount: Int = getColumnIndexOrThrow(_stmt,
            "writerReceivedLocationCount")
        val _columnIndexOfWriterPersistedLocationCount: Int = getColumnIndexOrThrow(_stmt,
            "writerPersistedLocationCount")
        val _columnIndexOfLastLocationCallbackAgeNanos: Int = getColumnIndexOrThrow(_stmt,
            "lastLocationCallbackAgeNanos")
        val _columnIndexOfScreenInteractive: Int = getColumnIndexOrThrow(_stmt, "screenInteractive")
        val _columnIndexOfPowerSaveMode: Int = getColumnIndexOrThrow(_stmt, "powerSaveMode")
        val _columnIndexOfThermalStatus: Int = getColumnIndexOrThrow(_stmt, "thermalStatus")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        // Stays empty when the ride has no rows, so callers get an empty list rather than null.
        val _result: MutableList<SensorDeliveryDiagnosticEntity> = mutableListOf()
        // Each step() call advances one row and returns false after the last row.
        while (_stmt.step()) {
          val _item: SensorDeliveryDiagnosticEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRideId: String
          // Read with no isNull check, because the matching entity field is a non-null String.
          _tmpRideId = _stmt.getText(_columnIndexOfRideId)
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpEventElapsedRealtimeNanos: Long
          _tmpEventElapsedRealtimeNanos = _stmt.getLong(_columnIndexOfEventElapsedRealtimeNanos)
          val _tmpSensorType: Int?
          if (_stmt.isNull(_columnIndexOfSensorType)) {
            _tmpSensorType = null
          } else {
            // SQLite integers come back as 64-bit values, so the value is read as Long and
            // narrowed to the Int the entity holds.
            _tmpSensorType = _stmt.getLong(_columnIndexOfSensorType).toInt()
          }
          val _tmpSensorEventTimestampNanos: Long?
          if (_stmt.isNull(_columnIndexOfSensorEventTimestampNanos)) {
            _tmpSensorEventTimestampNanos = null
          } else {
            _tmpSensorEventTimestampNanos = _stmt.getLong(_columnIndexOfSensorEventTimestampNanos)
          }
          val _tmpObservedGapDurationNanos: Long?
          if (_stmt.isNull(_columnIndexOfObservedGapDurationNanos)) {
            _tmpObservedGapDurationNanos = null
          } else {
            _tmpObservedGapDurationNanos = _stmt.getLong(_columnIndexOfObservedGapDurationNanos)
          }
          val _tmpCallbackTotalCount: Long
          _tmpCallbackTotalCount = _stmt.getLong(_columnIndexOfCallbackTotalCount)
          val _tmpCallbackCounts: String
          _tmpCallbackCounts = _stmt.getText(_columnIndexOfCallbackCounts)
          val _tmpLastCallbackElapsedNanos: String
          _tmpLastCallbackElapsedNanos = _stmt.getText(_columnIndexOfLastCallbackElapsedNanos)
          val _tmpStaleDurationsNanos: String
          _tmpStaleDurationsNanos = _stmt.getText(_columnIndexOfStaleDurationsNanos)
          val _tmpRideState: String
          _tmpRideState = _stmt.getText(_columnIndexOfRideState)
          val _tmpServiceState: String
          _tmpServiceState = _stmt.getText(_columnIndexOfServiceState)
          val _tmpWriterQueueDepth: Long
          _tmpWriterQueueDepth = _stmt.getLong(_columnIndexOfWriterQueueDepth)
          val _tmpWriterReceivedSensorCount: Long
          _tmpWriterReceivedSensorCount = _stmt.getLong(_columnIndexOfWriterReceivedSensorCount)
          val _tmpWriterPersistedSensorCount: Long
          _tmpWriterPersistedSensorCount = _stmt.getLong(_columnIndexOfWriterPersistedSensorCount)
          val _tmpWriterReceivedLocationCount: Long
          _tmpWriterReceivedLocationCount = _stmt.getLong(_columnIndexOfWriterReceivedLocationCount)
          val _tmpWriterPersistedLocationCount: Long
          _tmpWriterPersistedLocationCount = _stmt.getLong(_columnIndexOfWriterPersistedLocationCount)
          val _tmpLastLocationCallbackAgeNanos: Long?
          if (_stmt.isNull(_columnIndexOfLastLocationCallbackAgeNanos)) {
            _tmpLastLocationCallbackAgeNanos = null
          } else {
            _tmpLastLocationCallbackAgeNanos =
                _stmt.getLong(_columnIndexOfLastLocationCallbackAgeNanos)
          }
          val _tmpScreenInteractive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfScreenInteractive).toInt()
          // Any nonzero stored value counts as true: 1 gives true and 0 gives false.
          _tmpScreenInteractive = _tmp != 0
          val _tmpPowerSaveMode: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPowerSaveMode).toInt()
          _tmpPowerSaveMode = _tmp_1 != 0
          val _tmpThermalStatus: String
          _tmpThermalStatus = _stmt.getText(_columnIndexOfThermalStatus)
          val _tmpDetail: String?
          if (_stmt.isNull(_columnIndexOfDetail)) {
            _tmpDetail = null
          } else {
            _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          }
          // The arguments are positional, so their order must match the entity constructor's
          // parameter order.
          _item =
              SensorDeliveryDiagnosticEntity(_tmpId,_tmpRideId,_tmpEventType,_tmpEventElapsedRealtimeNanos,_tmpSensorType,_tmpSensorEventTimestampNanos,_tmpObservedGapDurationNanos,_tmpCallbackTotalCount,_tmpCallbackCounts,_tmpLastCallbackElapsedNanos,_tmpStaleDurationsNanos,_tmpRideState,_tmpServiceState,_tmpWriterQueueDepth,_tmpWriterReceivedSensorCount,_tmpWriterPersistedSensorCount,_tmpWriterReceivedLocationCount,_tmpWriterPersistedLocationCount,_tmpLastLocationCallbackAgeNanos,_tmpScreenInteractive,_tmpPowerSaveMode,_tmpThermalStatus,_tmpDetail)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a row
        // read throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every entity field maps directly onto an integer, text or NULL column, with no
     * type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
