/*
 * Saves and reads one diagnostics record per ride in the ride_diagnostics table through Room.
 * upsert writes all fifteen entity fields with an INSERT OR REPLACE statement, so a row that
 * collides on a primary or unique key is replaced rather than rejected. findForRide runs a single
 * parameterised query and turns the first result row into an entity, or null. observeForRide maps
 * rows the same way inside a Flow. All calls share the database handle and insert adapter that are
 * set once in the constructor, so no call has to happen before any other.
 */
package de.pridavio.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import de.pridavio.data.local.entity.RideDiagnosticsEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class RideDiagnosticsDao_Impl(
  __db: RoomDatabase,
) : RideDiagnosticsDao {
  /**
   * Database that every read and write goes through; performSuspending and createFlow take it to
   * get a connection.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by each upsert, so the insert SQL text is the same on every
   * call.
   */
  private val __insertAdapterOfRideDiagnosticsEntity: EntityInsertAdapter<RideDiagnosticsEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfRideDiagnosticsEntity = object : EntityInsertAdapter<RideDiagnosticsEntity>() {
      // The column order here fixes the meaning of placeholders 1 to 15 that bind fills, so a
      // column added or moved here must be changed in bind at the same index.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `ride_diagnostics` (`rideId`,`measurementQuality`,`measurementQualityReasonCodes`,`mountingInstability`,`maxQueueDepth`,`queueCapacity`,`sensorBatchesWritten`,`locationBatchesWritten`,`largestSensorBatch`,`largestLocationBatch`,`writerErrorType`,`startThermalStatus`,`maximumThermalStatus`,`endThermalStatus`,`minimumFreeStorageBytes`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds each field at the index of its column in createQuery. Int fields such as
      // queueCapacity are widened with toLong because the statement binds integers as 64-bit
      // values.
      protected override fun bind(statement: SQLiteStatement, entity: RideDiagnosticsEntity) {
        statement.bindText(1, entity.rideId)
        statement.bindText(2, entity.measurementQuality)
        statement.bindText(3, entity.measurementQualityReasonCodes)
        statement.bindText(4, entity.mountingInstability)
        statement.bindLong(5, entity.maxQueueDepth)
        statement.bindLong(6, entity.queueCapacity.toLong())
        statement.bindLong(7, entity.sensorBatchesWritten)
        statement.bindLong(8, entity.locationBatchesWritten)
        statement.bindLong(9, entity.largestSensorBatch.toLong())
        statement.bindLong(10, entity.largestLocationBatch.toLong())
        // writerErrorType is the only nullable field bound here; a null value binds SQL NULL
        // instead of text, and findForRide and observeForRide read that NULL back as Kotlin null.
        val _tmpWriterErrorType: String? = entity.writerErrorType
        if (_tmpWriterErrorType == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpWriterErrorType)
        }
        statement.bindText(12, entity.startThermalStatus)
        statement.bindText(13, entity.maximumThermalStatus)
        statement.bindText(14, entity.endThermalStatus)
        statement.bindLong(15, entity.minimumFreeStorageBytes)
      }
    }
  }

  /**
   * The arguments false and true ask for a writable connection and a transaction, so the single
   * insert is either fully applied or not applied at all.
   */
  public override suspend fun upsert(row: RideDiagnosticsEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRideDiagnosticsEntity.insert(_connection, row)
  }

  /**
   * Runs read-only and outside a transaction; the result is null when no row has the given rideId.
   */
  public override suspend fun findForRide(rideId: String): RideDiagnosticsEntity? {
    val _sql: String = "SELECT * FROM ride_diagnostics WHERE rideId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, rideId)
        // Column positions are looked up by name because the query uses SELECT *.
        // getColumnIndexOrThrow throws if a column is missing, so a table that does not match the
        // entity fails here before any value is read.
        val _columnIndexOfRideId: Int = getColumnIndexOrThrow(_stmt, "rideId")
        val _columnIndexOfMeasurementQuality: Int = getColumnIndexOrThrow(_stmt, "measurementQuality")
        val _columnIndexOfMeasurementQualityReasonCodes: Int = getColumnIndexOrThrow(_stmt, "measurementQualityReasonCodes")
        val _columnIndexOfMountingInstability: Int = getColumnIndexOrThrow(_stmt, "mountingInstability")
        val _columnIndexOfMaxQueueDepth: Int = getColumnIndexOrThrow(_stmt, "maxQueueDepth")
        val _columnIndexOfQueueCapacity: Int = getColumnIndexOrThrow(_stmt, "queueCapacity")
        val _columnIndexOfSensorBatchesWritten: Int = getColumnIndexOrThrow(_stmt, "sensorBatchesWritten")
        val _columnIndexOfLocationBatchesWritten: Int = getColumnIndexOrThrow(_stmt, "locationBatchesWritten")
        val _columnIndexOfLargestSensorBatch: Int = getColumnIndexOrThrow(_stmt, "largestSensorBatch")
        val _columnIndexOfLargestLocationBatch: Int = getColumnIndexOrThrow(_stmt, "largestLocationBatch")
        val _columnIndexOfWriterErrorType: Int = getColumnIndexOrThrow(_stmt, "writerErrorType")
        val _columnIndexOfStartThermalStatus: Int = getColumnIndexOrThrow(_stmt, "startThermalStatus")
        val _columnIndexOfMaximumThermalStatus: Int = getColumnIndexOrThrow(_stmt, "maximumThermalStatus")
        val _columnIndexOfEndThermalStatus: Int = getColumnIndexOrThrow(_stmt, "endThermalStatus")
        val _columnIndexOfMinimumFreeStorageBytes: Int = getColumnIndexOrThrow(_stmt, "minimumFreeStorageBytes")
        // Only the first row is read. If step() returns false because nothing matched, the result
        // is null.
        val _result: RideDiagnosticsEntity?
        if (_stmt.step()) {
          val _tmpRideId: String
          _tmpRideId = _stmt.getText(_columnIndexOfRideId)
          val _tmpMeasurementQuality: String
          _tmpMeasurementQuality = _stmt.getText(_columnIndexOfMeasurementQuality)
          val _tmpMeasurementQualityReasonCodes: String
          _tmpMeasurementQualityReasonCodes = _stmt.getText(_columnIndexOfMeasurementQualityReasonCodes)
          val _tmpMountingInstability: String
          _tmpMountingInstability = _stmt.getText(_columnIndexOfMountingInstability)
          val _tmpMaxQueueDepth: Long
          _tmpMaxQueueDepth = _stmt.getLong(_columnIndexOfMaxQueueDepth)
          val _tmpQueueCapacity: Int
          // The stored 64-bit value is narrowed with toInt, which keeps only the low 32 bits. For
          // example, 4294967297 reads back as 1, so values must fit in Int to round-trip.
          _tmpQueueCapacity = _stmt.getLong(_columnIndexOfQueueCapacity).toInt()
          val _tmpSensorBatchesWritten: Long
          _tmpSensorBatchesWritten = _stmt.getLong(_columnIndexOfSensorBatchesWritten)
          val _tmpLocationBatchesWritten: Long
          _tmpLocationBatchesWritten = _stmt.getLong(_columnIndexOfLocationBatchesWritten)
          val _tmpLargestSensorBatch: Int
          _tmpLargestSensorBatch = _stmt.getLong(_columnIndexOfLargestSensorBatch).toInt()
          val _tmpLargestLocationBatch: Int
          _tmpLargestLocationBatch = _stmt.getLong(_columnIndexOfLargestLocationBatch).toInt()
          // Checked with isNull before reading; the other text columns are read directly with
          // getText and are treated as non-null.
          val _tmpWriterErrorType: String?
          if (_stmt.isNull(_columnIndexOfWriterErrorType)) {
            _tmpWriterErrorType = null
          } else {
            _tmpWriterErrorType = _stmt.getText(_columnIndexOfWriterErrorType)
          }
          val _tmpStartThermalStatus: String
          _tmpStartThermalStatus = _stmt.getText(_columnIndexOfStartThermalStatus)
          val _tmpMaximumThermalStatus: String
          _tmpMaximumThermalStatus = _stmt.getText(_columnIndexOfMaximumThermalStatus)
          val _tmpEndThermalStatus: String
          _tmpEndThermalStatus = _stmt.getText(_columnIndexOfEndThermalStatus)
          val _tmpMinimumFreeStorageBytes: Long
          _tmpMinimumFreeStorageBytes = _stmt.getLong(_columnIndexOfMinimumFreeStorageBytes)
          // Arguments are passed by position, so their order must match the parameter order of the
          // RideDiagnosticsEntity constructor.
          _result = RideDiagnosticsEntity(_tmpRideId,_tmpMeasurementQuality,_tmpMeasurementQualityReasonCodes,_tmpMountingInstability,_tmpMaxQueueDepth,_tmpQueueCapacity,_tmpSensorBatchesWritten,_tmpLocationBatchesWritten,_tmpLargestSensorBatch,_tmpLargestLocationBatch,_tmpWriterErrorType,_tmpStartThermalStatus,_tmpMaximumThermalStatus,_tmpEndThermalStatus,_tmpMinimumFreeStorageBytes)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closes the statement even when a column lookup or conversion throws, so the prepared
        // statement does not stay open.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the current row for rideId, or null when there is none. The query reruns after any write
   * to ride_diagnostics, including writes for other rides, so the Flow can emit the same value
   * again.
   */
  public override fun observeForRide(rideId: String): Flow<RideDiagnosticsEntity?> {
    val _sql: String = "SELECT * FROM ride_diagnostics WHERE rideId = ?"
    // The false argument means each rerun is not wrapped in a transaction. The array lists the
    // tables whose changes cause a rerun.
    return createFlow(__db, false, arrayOf("ride_diagnostics")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, rideId)
        val _columnIndexOfRideId: Int = getColumnIndexOrThrow(_stmt, "rideId")
        val _columnIndexOfMeasurementQuality: Int = getColumnIndexOrThrow(_stmt, "measurementQuality")
        val _columnIndexOfMeasurementQualityReasonCodes: Int = getColumnIndexOrThrow(_stmt, "measurementQualityReasonCodes")
        val _columnIndexOfMountingInstability: Int = getColumnIndexOrThrow(_stmt, "mountingInstability")
        val _columnIndexOfMaxQueueDepth: Int = getColumnIndexOrThrow(_stmt, "maxQueueDepth")
        val _columnIndexOfQueueCapacity: Int = getColumnIndexOrThrow(_stmt, "queueCapacity")
        val _columnIndexOfSensorBatchesWritten: Int = getColumnIndexOrThrow(_stmt, "sensorBatchesWritten")
        val _columnIndexOfLocationBatchesWritten: Int = getColumnIndexOrThrow(_stmt, "locationBatchesWritten")
        val _columnIndexOfLargestSensorBatch: Int = getColumnIndexOrThrow(_stmt, "largestSensorBatch")
        val _columnIndexOfLargestLocationBatch: Int = getColumnIndexOrThrow(_stmt, "largestLocationBatch")
        val _columnIndexOfWriterErrorType: Int = getColumnIndexOrThrow(_stmt, "writerErrorType")
        val _columnIndexOfStartThermalStatus: Int = getColumnIndexOrThrow(_stmt, "startThermalStatus")
        val _columnIndexOfMaximumThermalStatus: Int = getColumnIndexOrThrow(_stmt, "maximumThermalStatus")
        val _columnIndexOfEndThermalStatus: Int = getColumnIndexOrThrow(_stmt, "endThermalStatus")
        val _columnIndexOfMinimumFreeStorageBytes: Int = getColumnIndexOrThrow(_stmt, "minimumFreeStorageBytes")
        // This block maps each rerun exactly as findForRide does, so any change to the mapping
        // must be made in both places.
        val _result: RideDiagnosticsEntity?
        if (_stmt.step()) {
          val _tmpRideId: String
          _tmpRideId = _stmt.getText(_columnIndexOfRideId)
          val _tmpMeasurementQuality: String
          _tmpMeasurementQuality = _stmt.getText(_columnIndexOfMeasurementQuality)
          val _tmpMeasurementQualityReasonCodes: String
          _tmpMeasurementQualityReasonCodes = _stmt.getText(_columnIndexOfMeasurementQualityReasonCodes)
          val _tmpMountingInstability: String
          _tmpMountingInstability = _stmt.getText(_columnIndexOfMountingInstability)
          val _tmpMaxQueueDepth: Long
          _tmpMaxQueueDepth = _stmt.getLong(_columnIndexOfMaxQueueDepth)
          val _tmpQueueCapacity: Int
          _tmpQueueCapacity = _stmt.getLong(_columnIndexOfQueueCapacity).toInt()
          val _tmpSensorBatchesWritten: Long
          _tmpSensorBatchesWritten = _stmt.getLong(_columnIndexOfSensorBatchesWritten)
          val _tmpLocationBatchesWritten: Long
          _tmpLocationBatchesWritten = _stmt.getLong(_columnIndexOfLocationBatchesWritten)
          val _tmpLargestSensorBatch: Int
          _tmpLargestSensorBatch = _stmt.getLong(_columnIndexOfLargestSensorBatch).toInt()
          val _tmpLargestLocationBatch: Int
          _tmpLargestLocationBatch = _stmt.getLong(_columnIndexOfLargestLocationBatch).toInt()
          val _tmpWriterErrorType: String?
          if (_stmt.isNull(_columnIndexOfWriterErrorType)) {
            _tmpWriterErrorType = null
          } else {
            _tmpWriterErrorType = _stmt.getText(_columnIndexOfWriterErrorType)
          }
          val _tmpStartThermalStatus: String
          _tmpStartThermalStatus = _stmt.getText(_columnIndexOfStartThermalStatus)
          val _tmpMaximumThermalStatus: String
          _tmpMaximumThermalStatus = _stmt.getText(_columnIndexOfMaximumThermalStatus)
          val _tmpEndThermalStatus: String
          _tmpEndThermalStatus = _stmt.getText(_columnIndexOfEndThermalStatus)
          val _tmpMinimumFreeStorageBytes: Long
          _tmpMinimumFreeStorageBytes = _stmt.getLong(_columnIndexOfMinimumFreeStorageBytes)
          _result = RideDiagnosticsEntity(_tmpRideId,_tmpMeasurementQuality,_tmpMeasurementQualityReasonCodes,_tmpMountingInstability,_tmpMaxQueueDepth,_tmpQueueCapacity,_tmpSensorBatchesWritten,_tmpLocationBatchesWritten,_tmpLargestSensorBatch,_tmpLargestLocationBatch,_tmpWriterErrorType,_tmpStartThermalStatus,_tmpMaximumThermalStatus,_tmpEndThermalStatus,_tmpMinimumFreeStorageBytes)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every field maps straight to a text or integer column, so this
     * DAO needs no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
