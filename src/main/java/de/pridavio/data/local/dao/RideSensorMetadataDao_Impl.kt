package de.pridavio.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import de.pridavio.data.local.entity.RideSensorMetadataEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class RideSensorMetadataDao_Impl(
  __db: RoomDatabase,
) : RideSensorMetadataDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfRideSensorMetadataEntity: EntityInsertAdapter<RideSensorMetadataEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfRideSensorMetadataEntity = object : EntityInsertAdapter<RideSensorMetadataEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `ride_sensor_metadata` (`rideId`,`sensorType`,`name`,`vendor`,`version`,`resolution`,`maximumRange`,`minimumDelayMicroseconds`,`maximumDelayMicroseconds`,`reportingMode`,`fifoReservedEventCount`,`fifoMaximumEventCount`,`wakeUpSensor`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RideSensorMetadataEntity) {
        statement.bindText(1, entity.rideId)
        statement.bindLong(2, entity.sensorType.toLong())
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.vendor)
        statement.bindLong(5, entity.version.toLong())
        statement.bindDouble(6, entity.resolution.toDouble())
        statement.bindDouble(7, entity.maximumRange.toDouble())
        statement.bindLong(8, entity.minimumDelayMicroseconds.toLong())
        statement.bindLong(9, entity.maximumDelayMicroseconds.toLong())
        statement.bindLong(10, entity.reportingMode.toLong())
        statement.bindLong(11, entity.fifoReservedEventCount.toLong())
        statement.bindLong(12, entity.fifoMaximumEventCount.toLong())
        val _tmp: Int = if (entity.wakeUpSensor) 1 else 0
        statement.bindLong(13, _tmp.toLong())
      }
    }
  }

  public override suspend fun insertAll(rows: List<RideSensorMetadataEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRideSensorMetadataEntity.insert(_connection, rows)
  }

  public override suspend fun findForRide(rideId: String): List<RideSensorMetadataEntity> {
    val _sql: String = "SELECT * FROM ride_sensor_metadata WHERE rideId = ? ORDER BY sensorType"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, rideId)
        val _columnIndexOfRideId: Int = getColumnIndexOrThrow(_stmt, "rideId")
        val _columnIndexOfSensorType: Int = getColumnIndexOrThrow(_stmt, "sensorType")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVendor: Int = getColumnIndexOrThrow(_stmt, "vendor")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfResolution: Int = getColumnIndexOrThrow(_stmt, "resolution")
        val _columnIndexOfMaximumRange: Int = getColumnIndexOrThrow(_stmt, "maximumRange")
        val _columnIndexOfMinimumDelayMicroseconds: Int =
            getColumnIndexOrThrow(_stmt, "minimumDelayMicroseconds")
        val _columnIndexOfMaximumDelayMicroseconds: Int =
            getColumnIndexOrThrow(_stmt, "maximumDelayMicroseconds")
        val _columnIndexOfReportingMode: Int = getColumnIndexOrThrow(_stmt, "reportingMode")
        val _columnIndexOfFifoReservedEventCount: Int =
            getColumnIndexOrThrow(_stmt, "fifoReservedEventCount")
        val _columnIndexOfFifoMaximumEventCount: Int =
            getColumnIndexOrThrow(_stmt, "fifoMaximumEventCount")
        val _columnIndexOfWakeUpSensor: Int = getColumnIndexOrThrow(_stmt, "wakeUpSensor")
        val _result: MutableList<RideSensorMetadataEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RideSensorMetadataEntity
          val _tmpRideId: String
          _tmpRideId = _stmt.getText(_columnIndexOfRideId)
          val _tmpSensorType: Int
          _tmpSensorType = _stmt.getLong(_columnIndexOfSensorType).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVendor: String
          _tmpVendor = _stmt.getText(_columnIndexOfVendor)
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpResolution: Float
          _tmpResolution = _stmt.getDouble(_columnIndexOfResolution).toFloat()
          val _tmpMaximumRange: Float
          _tmpMaximumRange = _stmt.getDouble(_columnIndexOfMaximumRange).toFloat()
          val _tmpMinimumDelayMicroseconds: Int
          _tmpMinimumDelayMicroseconds =
              _stmt.getLong(_columnIndexOfMinimumDelayMicroseconds).toInt()
          val _tmpMaximumDelayMicroseconds: Int
          _tmpMaximumDelayMicroseconds =
              _stmt.getLong(_columnIndexOfMaximumDelayMicroseconds).toInt()
          val _tmpReportingMode: Int
          _tmpReportingMode = _stmt.getLong(_columnIndexOfReportingMode).toInt()
          val _tmpFifoReservedEventCount: Int
          _tmpFifoReservedEventCount = _stmt.getLong(_columnIndexOfFifoReservedEventCount).toInt()
          val _tmpFifoMaximumEventCount: Int
          _tmpFifoMaximumEventCount = _stmt.getLong(_columnIndexOfFifoMaximumEventCount).toInt()
          val _tmpWakeUpSensor: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWakeUpSensor).toInt()
          _tmpWakeUpSensor = _tmp != 0
          _item =
              RideSensorMetadataEntity(_tmpRideId,_tmpSensorType,_tmpName,_tmpVendor,_tmpVersion,_tmpResolution,_tmpMaximumRange,_tmpMinimumDelayMicroseconds,_tmpMaximumDelayMicroseconds,_tmpReportingMode,_tmpFifoReservedEventCount,_tmpFifoMaximumEventCount,_tmpWakeUpSensor)
          _result += _item
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeForRide(rideId: String): Flow<List<RideSensorMetadataEntity>> {
    val _sql: String = "SELECT * FROM ride_sensor_metadata WHERE rideId = ? ORDER BY sensorType"
    return createFlow(__db, false, arrayOf("ride_sensor_metadata")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, rideId)
        val _columnIndexOfRideId: Int = getColumnIndexOrThrow(_stmt, "rideId")
        val _columnIndexOfSensorType: Int = getColumnIndexOrThrow(_stmt, "sensorType")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVendor: Int = getColumnIndexOrThrow(_stmt, "vendor")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfResolution: Int = getColumnIndexOrThrow(_stmt, "resolution")
        val _columnIndexOfMaximumRange: Int = getColumnIndexOrThrow(_stmt, "maximumRange")
        val _columnIndexOfMinimumDelayMicroseconds: Int =
            getColumnIndexOrThrow(_stmt, "minimumDelayMicroseconds")
        val _columnIndexOfMaximumDelayMicroseconds: Int =
            getColumnIndexOrThrow(_stmt, "maximumDelayMicroseconds")
        val _columnIndexOfReportingMode: Int = getColumnIndexOrThrow(_stmt, "reportingMode")
        val _columnIndexOfFifoReservedEventCount: Int =
            getColumnIndexOrThrow(_stmt, "fifoReservedEventCount")
        val _columnIndexOfFifoMaximumEventCount: Int =
            getColumnIndexOrThrow(_stmt, "fifoMaximumEventCount")
        val _columnIndexOfWakeUpSensor: Int = getColumnIndexOrThrow(_stmt, "wakeUpSensor")
        val _result: MutableList<RideSensorMetadataEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RideSensorMetadataEntity
          val _tmpRideId: String
          _tmpRideId = _stmt.getText(_columnIndexOfRideId)
          val _tmpSensorType: Int
          _tmpSensorType = _stmt.getLong(_columnIndexOfSensorType).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVendor: String
          _tmpVendor = _stmt.getText(_columnIndexOfVendor)
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpResolution: Float
          _tmpResolution = _stmt.getDouble(_columnIndexOfResolution).toFloat()
          val _tmpMaximumRange: Float
          _tmpMaximumRange = _stmt.getDouble(_columnIndexOfMaximumRange).toFloat()
          val _tmpMinimumDelayMicroseconds: Int
          _tmpMinimumDelayMicroseconds =
              _stmt.getLong(_columnIndexOfMinimumDelayMicroseconds).toInt()
          val _tmpMaximumDelayMicroseconds: Int
          _tmpMaximumDelayMicroseconds =
              _stmt.getLong(_columnIndexOfMaximumDelayMicroseconds).toInt()
          val _tmpReportingMode: Int
          _tmpReportingMode = _stmt.getLong(_columnIndexOfReportingMode).toInt()
          val _tmpFifoReservedEventCount: Int
          _tmpFifoReservedEventCount = _stmt.getLong(_columnIndexOfFifoReservedEventCount).toInt()
          val _tmpFifoMaximumEventCount: Int
          _tmpFifoMaximumEventCount = _stmt.getLong(_columnIndexOfFifoMaximumEventCount).toInt()
          val _tmpWakeUpSensor: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWakeUpSensor).toInt()
          _tmpWakeUpSensor = _tmp != 0
          _item =
              RideSensorMetadataEntity(_tmpRideId,_tmpSensorType,_tmpName,_tmpVendor,_tmpVersion,_tmpResolution,_tmpMaximumRange,_tmpMinimumDelayMicroseconds,_tmpMaximumDelayMicroseconds,_tmpReportingMode,_tmpFifoReservedEventCount,_tmpFifoMaximumEventCount,_tmpWakeUpSensor)
          _result += _item
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
