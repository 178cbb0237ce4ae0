/*
 * Implements the location sample queries on a RoomDatabase. A single insert adapter binds each
 * entity's twelve fields into a prepared INSERT. Suspending reads prepare a statement on a
 * connection and close it in a finally block. The time-range read is wrapped in a Flow that reruns
 * when location_samples changes. The three cursor reads bind rideId into a pooled query and hand
 * back an open Cursor. The only state is the database and the adapter, both set once at
 * construction.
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
import de.pridavio.data.local.entity.LocationSampleEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "REDUNDANT_NULLABLE")
public class LocationSampleDao_Impl(
  __db: RoomDatabase,
) : LocationSampleDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertAll call; it holds the INSERT text and how each
   * field is bound.
   */
  private val __insertAdapterOfLocationSampleEntity: EntityInsertAdapter<LocationSampleEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfLocationSampleEntity = object : EntityInsertAdapter<LocationSampleEntity>() {
      // nullif turns an id of 0 into NULL, so an entity with id 0 gets a row id picked by SQLite
      // for the integer key instead of key 0.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `location_samples` (`id`,`rideId`,`latitude`,`longitude`,`speedMetersPerSecond`,`speedAccuracyMetersPerSecond`,`horizontalAccuracyMeters`,`epochTimeMillis`,`elapsedRealtimeNanos`,`elapsedRealtimeUncertaintyNanos`,`provider`,`isMock`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes 1 to 12 follow the INSERT column list, and nullable fields bind SQL NULL
      // rather than a default.
      protected override fun bind(statement: SQLiteStatement, entity: LocationSampleEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.rideId)
        statement.bindDouble(3, entity.latitude)
        statement.bindDouble(4, entity.longitude)
        // Float values are widened to Double because the statement binds only doubles;
        // findRouteLocations narrows accuracy back with toFloat.
        val _tmpSpeedMetersPerSecond: Float? = entity.speedMetersPerSecond
        if (_tmpSpeedMetersPerSecond == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpSpeedMetersPerSecond.toDouble())
        }
        val _tmpSpeedAccuracyMetersPerSecond: Float? = entity.speedAccuracyMetersPerSecond
        if (_tmpSpeedAccuracyMetersPerSecond == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpSpeedAccuracyMetersPerSecond.toDouble())
        }
        val _tmpHorizontalAccuracyMeters: Float? = entity.horizontalAccuracyMeters
        if (_tmpHorizontalAccuracyMeters == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpHorizontalAccuracyMeters.toDouble())
        }
        statement.bindLong(8, entity.epochTimeMillis)
        statement.bindLong(9, entity.elapsedRealtimeNanos)
        val _tmpElapsedRealtimeUncertaintyNanos: Double? = entity.elapsedRealtimeUncertaintyNanos
        if (_tmpElapsedRealtimeUncertaintyNanos == null) {
          statement.bindNull(10)
        } else {
          statement.bindDouble(10, _tmpElapsedRealtimeUncertaintyNanos)
        }
        val _tmpProvider: String? = entity.provider
        if (_tmpProvider == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpProvider)
        }
        // The Boolean isMock is stored as an integer, 1 for true and 0 for false.
        val _tmp: Int = if (entity.isMock) 1 else 0
        statement.bindLong(12, _tmp.toLong())
      }
    }
  }

  /**
   * Runs writable and inside a transaction, so under ABORT a conflict on any sample rolls back the
   * whole list; an empty list inserts nothing.
   */
  public override suspend fun insertAll(samples: List<LocationSampleEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLocationSampleEntity.insert(_connection, samples)
  }

  public override suspend fun countForRide(rideId: String): Long {
    val _sql: String = "SELECT COUNT(*) FROM location_samples WHERE rideId = ?"
    // Read-only and without a transaction; COUNT(*) yields one row even for an unknown rideId,
    // with the value 0.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, rideId)
        val _result: Long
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

  public override fun observeTimeRange(rideId: String): Flow<LocationTimeRangeRow> {
    val _sql: String = """
        |
        |        SELECT MIN(elapsedRealtimeNanos) AS firstElapsedRealtimeNanos,
        |               MAX(elapsedRealtimeNanos) AS lastElapsedRealtimeNanos
        |        FROM location_samples
        |        WHERE rideId = ?
        |        
        """.trimMargin()
    // The Flow watches location_samples and reruns after writes to it, including writes for other
    // rides. For samples at 5000 and 9000 ns it emits (5000, 9000), and after one more at 12000 it
    // emits (5000, 12000).
    return createFlow(__db, false, arrayOf("location_samples")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, rideId)
        val _result: LocationTimeRangeRow
        if (_stmt.step()) {
          // The aggregates are NULL when the ride has no samples, so each column is checked before
          // it is read as a Long.
          val _tmpFirstElapsedRealtimeNanos: Long?
          if (_stmt.isNull(0)) {
            _tmpFirstElapsedRealtimeNanos = null
          } else {
            _tmpFirstElapsedRealtimeNanos = _stmt.getLong(0)
          }
          val _tmpLastElapsedRealtimeNanos: Long?
          if (_stmt.isNull(1)) {
            _tmpLastElapsedRealtimeNanos = null
          } else {
            _tmpLastElapsedRealtimeNanos = _stmt.getLong(1)
          }
          _result = LocationTimeRangeRow(_tmpFirstElapsedRealtimeNanos,_tmpLastElapsedRealtimeNanos)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'de.pridavio.`data`.local.dao.LocationTimeRangeRow'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findRouteLocations(rideId: String): List<RouteLocationRow> {
    val _sql: String = """
        |
        |        SELECT id, latitude, longitude, horizontalAccuracyMeters,
        |               epochTimeMillis, elapsedRealtimeNanos
        |        FROM location_samples
        |        WHERE rideId = ?
        |        ORDER BY elapsedRealtimeNanos ASC, id ASC
        |        
        """.trimMargin()
    // Read-only without a transaction; the whole result is built into a list before the statement
    // is closed.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, rideId)
        // These indexes are fixed by position in the SELECT list, so reordering the selected
        // columns means changing them too.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfLatitude: Int = 1
        val _columnIndexOfLongitude: Int = 2
        val _columnIndexOfHorizontalAccuracyMeters: Int = 3
        val _columnIndexOfEpochTimeMillis: Int = 4
        val _columnIndexOfElapsedRealtimeNanos: Int = 5
        val _result: MutableList<RouteLocationRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RouteLocationRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpHorizontalAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfHorizontalAccuracyMeters)) {
            _tmpHorizontalAccuracyMeters = null
          } else {
            _tmpHorizontalAccuracyMeters = _stmt.getDouble(_columnIndexOfHorizontalAccuracyMeters).toFloat()
          }
          val _tmpEpochTimeMillis: Long
          _tmpEpochTimeMillis = _stmt.getLong(_columnIndexOfEpochTimeMillis)
          val _tmpElapsedRealtimeNanos: Long
          _tmpElapsedRealtimeNanos = _stmt.getLong(_columnIndexOfElapsedRealtimeNanos)
          _item = RouteLocationRow(_tmpId,_tmpLatitude,_tmpLongitude,_tmpHorizontalAccuracyMeters,_tmpEpochTimeMillis,_tmpElapsedRealtimeNanos)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike the suspending reads, this runs synchronously on the calling thread and returns an open
   * Cursor that the caller owns and must close.
   */
  public override fun routePreviewCursor(rideId: String): Cursor {
    val _sql: String = """
        |
        |        SELECT latitude, longitude
        |        FROM location_samples
        |        WHERE rideId = ?
        |        ORDER BY elapsedRealtimeNanos ASC, id ASC
        |        
        """.trimMargin()
    // The second argument is the number of bind parameters, one for rideId.
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindText(_argIndex, rideId)
    return __db.query(_statement, null)
  }

  /**
   * Same cursor handling as routePreviewCursor; isMock comes back as the 0/1 integer written by
   * the adapter.
   */
  public override fun coverageCursor(rideId: String): Cursor {
    val _sql: String = """
        |
        |        SELECT latitude, longitude, horizontalAccuracyMeters, elapsedRealtimeNanos, isMock
        |        FROM location_samples
        |        WHERE rideId = ?
        |        ORDER BY elapsedRealtimeNanos ASC, id ASC
        |        
        """.trimMargin()
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindText(_argIndex, rideId)
    return __db.query(_statement, null)
  }

  /**
   * Column order matches the INSERT column list, so index 0 is id and index 11 is isMock.
   */
  public override fun exportCursor(rideId: String): Cursor {
    val _sql: String = """
        |
        |        SELECT id, rideId, latitude, longitude, speedMetersPerSecond,
        |               speedAccuracyMetersPerSecond, horizontalAccuracyMeters,
        |               epochTimeMillis, elapsedRealtimeNanos, elapsedRealtimeUncertaintyNanos,
        |               provider, isMock
        |        FROM location_samples
        |        WHERE rideId = ?
        |        ORDER BY elapsedRealtimeNanos ASC, id ASC
        |        
        """.trimMargin()
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindText(_argIndex, rideId)
    return __db.query(_statement, null)
  }

  public companion object {
    /**
     * Empty because every field maps straight to a native SQLite type, and the adapter converts
     * isMock inline.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
