/*
 * Handles sensor-sample storage for rides in the sensor_samples table: batch inserts, a one-shot
 * count, a live per-sensor count stream and a raw cursor for export. Inserts go through an adapter
 * built once in init that maps each sample's eleven fields to numbered placeholders. The count
 * reads use prepared statements closed in finally, while exportCursor hands an open cursor to its
 * caller.
 */
package de.pridavio.data.local.dao

import android.database.Cursor

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.RoomSQLiteQuery.Companion.acquire
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import de.pridavio.data.local.entity.SensorSampleEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST")
public class SensorSampleDao_Impl(
  private val db: RoomDatabase,
) : SensorSampleDao {
  private val insertAdapter: EntityInsertAdapter<SensorSampleEntity>

  init {
    this.insertAdapter = object : EntityInsertAdapter<SensorSampleEntity>() {
      // nullif(?, 0) stores a zero id as NULL, and OR ABORT makes a conflicting row throw.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `sensor_samples` (`id`,`rideId`,`sensorType`,`eventTimestampNanos`,`valueCount`,`value0`,`value1`,`value2`,`value3`,`value4`,`accuracy`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SensorSampleEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.rideId)
        statement.bindLong(3, entity.sensorType.toLong())
        statement.bindLong(4, entity.eventTimestampNanos)
        statement.bindLong(5, entity.valueCount.toLong())
        // Floats are widened to double, the form SQLite uses for real numbers; for example, 1.5f
        // binds as 1.5.
        statement.bindDouble(6, entity.value0.toDouble())
        statement.bindDouble(7, entity.value1.toDouble())
        statement.bindDouble(8, entity.value2.toDouble())
        val _tmpValue3: Float? = entity.value3
        if (_tmpValue3 == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpValue3.toDouble())
        }
        val _tmpValue4: Float? = entity.value4
        if (_tmpValue4 == null) {
          statement.bindNull(10)
        } else {
          statement.bindDouble(10, _tmpValue4.toDouble())
        }
        statement.bindLong(11, entity.accuracy.toLong())
      }
    }
  }

  /**
   * The whole list is written in one write transaction. If any row throws, nothing is committed,
   * so a batch is stored entirely or not at all. An empty list writes nothing.
   */
  public override suspend fun insertAll(samples: List<SensorSampleEntity>): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapter.insert(_connection, samples)
  }

  public override suspend fun countForRide(rideId: String): Long {
    val _sql: String = "SELECT COUNT(*) FROM sensor_samples WHERE rideId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, rideId)
        val _result: Long
        // COUNT(*) yields exactly one row even for an unknown ride, and that row holds 0; the else
        // branch covers only the case of no row at all.
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeCountsBySensorType(rideId: String): Flow<List<SensorTypeCountRow>> {
    val _sql: String = """
        |
        |        SELECT sensorType, COUNT(*) AS sampleCount
        |        FROM sensor_samples
        |        WHERE rideId = ?
        |        GROUP BY sensorType
        |        ORDER BY sensorType
        |        
        """.trimMargin()
    // The query reruns and emits a fresh list each time sensor_samples is reported changed, even
    // when other rides' rows caused the change.
    return createFlow(db, false, arrayOf("sensor_samples")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, rideId)
        // These positions are fixed because the SELECT lists sensorType first and sampleCount
        // second.
        val _columnIndexOfSensorType: Int = 0
        val _columnIndexOfSampleCount: Int = 1
        val _result: MutableList<SensorTypeCountRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SensorTypeCountRow
          val _tmpSensorType: Int
          _tmpSensorType = _stmt.getLong(_columnIndexOfSensorType).toInt()
          val _tmpSampleCount: Long
          _tmpSampleCount = _stmt.getLong(_columnIndexOfSampleCount)
          _item = SensorTypeCountRow(_tmpSensorType,_tmpSampleCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun exportCursor(rideId: String): Cursor {
    // The 1 is the number of bind arguments the query takes.
    val _statement: RoomSQLiteQuery = acquire("""
        |
        |        SELECT id, rideId, sensorType, eventTimestampNanos, valueCount,
        |               value0, value1, value2, value3, value4, accuracy
        |        FROM sensor_samples
        |        WHERE rideId = ?
        |        ORDER BY eventTimestampNanos ASC, id ASC
        |        
        """.trimMargin(), 1)
    var _argIndex: Int = 1
    _statement.bindText(_argIndex, rideId)
    // The returned cursor stays open, and the caller must close it. No cancellation signal is
    // passed, and the call does not suspend, so the query runs on the calling thread.
    return db.query(_statement, null)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
