/*
 * Stores and reads static sensor check records in three SQLite tables through Room. Each check is
 * one row in static_sensor_checks. Its per-sensor result rows and its named metric rows sit in the
 * other two tables and link back by checkId. Writes go through three insert adapters that bind
 * entity fields to positional placeholders. Reads either run once through performSuspending or
 * become Flows through createFlow, which re-query when a watched table changes. Every reader maps
 * columns by name into entity constructors and closes its statement in a finally block.
 * insertComplete wraps the interface's default body in one transaction, so its writes commit
 * together or not at all.
 */
package de.pridavio.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import de.pridavio.data.local.entity.StaticSensorCheckEntity
import de.pridavio.data.local.entity.StaticSensorCheckMetricEntity
import de.pridavio.data.local.entity.StaticSensorCheckSensorResultEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Implements StaticSensorCheckDao over the RoomDatabase passed in as __db, which every method
 * below uses to obtain a connection. The three adapter objects are built once per instance and
 * reused by every insert call, and the class holds nothing else.
 */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:trailing-comma-on-call-site")
public class StaticSensorCheckDao_Impl(
    private val __db: RoomDatabase,
) : StaticSensorCheckDao {
    /**
     * Writes one static_sensor_checks row per entity. The adapter pairs the SQL from createQuery
     * with bind, so the column list and the bind indices must change together: placeholder n in
     * VALUES takes the value bound at index n.
     */
    private val insertAdapterOfStaticSensorCheckEntity:
        EntityInsertAdapter<StaticSensorCheckEntity> = object : EntityInsertAdapter<StaticSensorCheckEntity>() {
            // INSERT OR ABORT makes SQLite reject a row that breaks a table constraint, such as a
            // repeated key, by undoing that statement and raising an error, so an existing row is
            // never overwritten. All thirteen columns are listed, so none of them relies on a
            // table default.
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `static_sensor_checks` (`id`,`startedAtEpochMillis`,`completedAtEpochMillis`,`requestedDurationSeconds`,`measuredDurationSeconds`,`deviceModel`,`appVersion`,`captureSchemaVersion`,`startThermalStatus`,`endThermalStatus`,`staticWindowRatio`,`classification`,`warningCodes`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Bind indices are 1-based and follow the column order of createQuery exactly: id is
            // 1, startedAtEpochMillis is 2, and so on up to warningCodes at 13. Every field of
            // this entity is non-null, so no bindNull branch is needed here.
            protected override fun bind(
                statement: SQLiteStatement,
                entity: StaticSensorCheckEntity,
            ) {
                statement.bindText(1, entity.id)
                // Epoch millisecond values are already Long and need no conversion.
                // completedAtEpochMillis is also the sort key for observeChecks and findAllIds, so
                // its value decides where a check appears in those lists.
                statement.bindLong(2, entity.startedAtEpochMillis)
                statement.bindLong(3, entity.completedAtEpochMillis)
                // Durations are bound as REAL doubles, so a fractional value such as 29.85 seconds
                // is stored as given. The requested and measured values are stored side by side,
                // and nothing in this class compares them.
                statement.bindDouble(4, entity.requestedDurationSeconds)
                statement.bindDouble(5, entity.measuredDurationSeconds)
                statement.bindText(6, entity.deviceModel)
                statement.bindText(7, entity.appVersion)
                // captureSchemaVersion is an Int. SQLite integers are 64-bit, so the value is
                // widened to Long for binding and narrowed back with toInt when read.
                statement.bindLong(8, entity.captureSchemaVersion.toLong())
                statement.bindText(9, entity.startThermalStatus)
                statement.bindText(10, entity.endThermalStatus)
                statement.bindDouble(11, entity.staticWindowRatio)
                statement.bindText(12, entity.classification)
                // warningCodes goes in as a single text value. Whatever structure the caller
                // encodes into it is stored and returned verbatim, because nothing in this class
                // parses it.
                statement.bindText(13, entity.warningCodes)
            }
        }

    /**
     * Writes one static_sensor_check_sensor_results row per entity. Each row is tied to its check
     * only through the checkId text, and this adapter does no lookup of the parent row.
     */
    private val insertAdapterOfStaticSensorCheckSensorResultEntity:
        EntityInsertAdapter<StaticSensorCheckSensorResultEntity> =
        object : EntityInsertAdapter<StaticSensorCheckSensorResultEntity>() {
            // Twenty-two columns need twenty-two placeholders. Adding a column means extending
            // this list and bind in step. The readers map by name, so observeSensorResults and
            // findSensorResults each need their own new lookup and constructor argument.
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `static_sensor_check_sensor_results` (`checkId`,`sensorType`,`available`,`sampleCount`,`expectedSampleCount`,`deliveryRatio`,`estimatedDroppedSamples`,`maxGapSeconds`,`p95IntervalSeconds`,`p99IntervalSeconds`,`burstShare`,`name`,`vendor`,`version`,`resolution`,`maximumRange`,`minimumDelayMicroseconds`,`maximumDelayMicroseconds`,`reportingMode`,`fifoReservedEventCount`,`fifoMaximumEventCount`,`wakeUpSensor`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Fields 1 to 11 are non-null and bound directly. Fields 12 to 22 are nullable, and
            // each goes through a null check so that a missing value is stored as SQL NULL, which
            // the readers turn back into Kotlin null.
            protected override fun bind(
                statement: SQLiteStatement,
                entity: StaticSensorCheckSensorResultEntity,
            ) {
                // checkId is the link back to static_sensor_checks. The readers select on it with
                // WHERE checkId=?, so it must equal the parent's id text exactly for the row to be
                // found.
                statement.bindText(1, entity.checkId)
                statement.bindLong(2, entity.sensorType.toLong())
                // SQLite has no boolean type, so available is stored as 1 for true and 0 for
                // false. The readers treat any nonzero value as true.
                statement.bindLong(3, if (entity.available) 1L else 0L)
                statement.bindLong(4, entity.sampleCount.toLong())
                statement.bindLong(5, entity.expectedSampleCount.toLong())
                statement.bindDouble(6, entity.deliveryRatio)
                statement.bindLong(7, entity.estimatedDroppedSamples.toLong())
                statement.bindDouble(8, entity.maxGapSeconds)
                statement.bindDouble(9, entity.p95IntervalSeconds)
                statement.bindDouble(10, entity.p99IntervalSeconds)
                statement.bindDouble(11, entity.burstShare)
                // Reading the property once into a local means the null test and the bind see the
                // same value. The same null-or-bind pattern repeats for every nullable column
                // through index 22.
                val _tmpName: String? = entity.name
                if (_tmpName == null) {
                    statement.bindNull(12)
                } else {
                    statement.bindText(12, _tmpName)
                }
                val _tmpVendor: String? = entity.vendor
                if (_tmpVendor == null) {
                    statement.bindNull(13)
                } else {
                    statement.bindText(13, _tmpVendor)
                }
                val _tmpVersion: Int? = entity.version
                if (_tmpVersion == null) {
                    statement.bindNull(14)
                } else {
                    statement.bindLong(14, _tmpVersion.toLong())
                }
                // Float fields are widened to Double because SQLite REAL holds a double. Widening
                // is exact, so a Float such as 0.0012f reads back as the same Float after the
                // readers narrow it with toFloat.
                val _tmpResolution: Float? = entity.resolution
                if (_tmpResolution == null) {
                    statement.bindNull(15)
                } else {
                    statement.bindDouble(15, _tmpResolution.toDouble())
                }
                val _tmpMaximumRange: Float? = entity.maximumRange
                if (_tmpMaximumRange == null) {
                    statement.bindNull(16)
                } else {
                    statement.bindDouble(16, _tmpMaximumRange.toDouble())
                }
                // The delay values are Ints widened to Long. Any value written from an Int fits
                // back into an Int, so the readers' toInt does not alter it.
                val _tmpMinimumDelayMicroseconds: Int? = entity.minimumDelayMicroseconds
                if (_tmpMinimumDelayMicroseconds == null) {
                    statement.bindNull(17)
                } else {
                    statement.bindLong(17, _tmpMinimumDelayMicroseconds.toLong())
                }
                val _tmpMaximumDelayMicroseconds: Int? = entity.maximumDelayMicroseconds
                if (_tmpMaximumDelayMicroseconds == null) {
                    statement.bindNull(18)
                } else {
                    statement.bindLong(18, _tmpMaximumDelayMicroseconds.toLong())
                }
                val _tmpReportingMode: Int? = entity.reportingMode
                if (_tmpReportingMode == null) {
                    statement.bindNull(19)
                } else {
                    statement.bindLong(19, _tmpReportingMode.toLong())
                }
                val _tmpFifoReservedEventCount: Int? = entity.fifoReservedEventCount
                if (_tmpFifoReservedEventCount == null) {
                    statement.bindNull(20)
                } else {
                    statement.bindLong(20, _tmpFifoReservedEventCount.toLong())
                }
                val _tmpFifoMaximumEventCount: Int? = entity.fifoMaximumEventCount
                if (_tmpFifoMaximumEventCount == null) {
                    statement.bindNull(21)
                } else {
                    statement.bindLong(21, _tmpFifoMaximumEventCount.toLong())
                }
                // wakeUpSensor is a nullable Boolean, so it has three stored states: NULL for
                // null, 1 for true and 0 for false. The let runs only for a non-null value, which
                // keeps null distinct from false.
                val _tmp: Int? = entity.wakeUpSensor?.let { if (it) 1 else 0 }
                if (_tmp == null) {
                    statement.bindNull(22)
                } else {
                    statement.bindLong(22, _tmp.toLong())
                }
            }
        }

    /**
     * Writes one static_sensor_check_metrics row per entity. Each row is a single named value with
     * its unit, for one sensorType of one check.
     */
    private val insertAdapterOfStaticSensorCheckMetricEntity:
        EntityInsertAdapter<StaticSensorCheckMetricEntity> =
        object : EntityInsertAdapter<StaticSensorCheckMetricEntity>() {
            // Five columns, all non-null in the entity. The readers return these rows ordered by
            // sensorType and then metricName, not in insertion order.
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `static_sensor_check_metrics` (`checkId`,`sensorType`,`metricName`,`metricValue`,`unit`) VALUES (?,?,?,?,?)"

            // The bind order mirrors createQuery: checkId 1, sensorType 2, metricName 3,
            // metricValue 4, unit 5.
            protected override fun bind(
                statement: SQLiteStatement,
                entity: StaticSensorCheckMetricEntity,
            ) {
                statement.bindText(1, entity.checkId)
                statement.bindLong(2, entity.sensorType.toLong())
                statement.bindText(3, entity.metricName)
                statement.bindDouble(4, entity.metricValue)
                statement.bindText(5, entity.unit)
            }
        }

    /**
     * Writes a single check row. The flags tell performSuspending this is a write, not read-only,
     * and that it runs inside a transaction. If INSERT OR ABORT rejects the row, the exception
     * reaches the caller and nothing is stored.
     */
    public override suspend fun insertCheck(row: StaticSensorCheckEntity): Unit =
        performSuspending(__db, false, true) { _connection ->
            insertAdapterOfStaticSensorCheckEntity.insert(_connection, row)
        }

    /**
     * Inserts every row of the list through one adapter call inside one transaction. If, say, the
     * third of five rows is rejected, the exception leaves the transaction and the first two rows
     * are rolled back as well. An empty list writes nothing.
     */
    public override suspend fun insertSensorResults(rows: List<StaticSensorCheckSensorResultEntity>): Unit =
        performSuspending(__db, false, true) { _connection ->
            insertAdapterOfStaticSensorCheckSensorResultEntity.insert(_connection, rows)
        }

    /**
     * Same all-or-nothing behaviour as insertSensorResults, applied to metric rows. This method
     * itself does no lookup of the parent check for the given checkId.
     */
    public override suspend fun insertMetrics(rows: List<StaticSensorCheckMetricEntity>): Unit =
        performSuspending(__db, false, true) { _connection ->
            insertAdapterOfStaticSensorCheckMetricEntity.insert(_connection, rows)
        }

    /**
     * Runs the default insertComplete body declared in StaticSensorCheckDao inside one write
     * transaction opened by performInTransactionSuspending. Any exception thrown by that body
     * rolls back every write it made, so partial results of that body are never committed.
     */
    public override suspend fun insertComplete(
        check: StaticSensorCheckEntity,
        results: List<StaticSensorCheckSensorResultEntity>,
        metrics: List<StaticSensorCheckMetricEntity>,
    ): Unit = performInTransactionSuspending(__db) {
        // The qualified super call selects the interface's own body. A plain insertComplete call
        // here would re-enter this override and recurse, opening transaction after transaction.
        super@StaticSensorCheckDao_Impl.insertComplete(check, results, metrics)
    }

    /**
     * Emits the full list of checks, newest completion first. The query runs again each time
     * static_sensor_checks is invalidated by a write. Writes to the result or metric tables do not
     * trigger it, because only this table is listed in tableNames.
     */
    public override fun observeChecks(): Flow<List<StaticSensorCheckEntity>> =
        createFlow(
            __db,
            false,
            tableNames = arrayOf(
                "static_sensor_checks",
            ),
        ) { connection ->
            val stmt: SQLiteStatement =
                connection.prepare(
                    "SELECT * FROM static_sensor_checks ORDER BY completedAtEpochMillis DESC, id DESC",
                )
            // The finally block closes the prepared statement even when a column lookup or a row
            // mapping throws, so a failed run does not leave it open.
            try {
                // Columns are found by name rather than by position, because SELECT * follows the
                // table's column order. getColumnIndexOrThrow fails at once if a column named here
                // is missing from the result.
                val idIndex: Int = getColumnIndexOrThrow(stmt, "id")
                val startedAtEpochMillisIndex: Int =
                    getColumnIndexOrThrow(stmt, "startedAtEpochMillis")
                val completedAtEpochMillisIndex: Int =
                    getColumnIndexOrThrow(stmt, "completedAtEpochMillis")
                val requestedDurationSecondsIndex: Int =
                    getColumnIndexOrThrow(stmt, "requestedDurationSeconds")
                val measuredDurationSecondsIndex: Int =
                    getColumnIndexOrThrow(stmt, "measuredDurationSeconds")
                val deviceModelIndex: Int = getColumnIndexOrThrow(stmt, "deviceModel")
                val appVersionIndex: Int = getColumnIndexOrThrow(stmt, "appVersion")
                val captureSchemaVersionIndex: Int =
                    getColumnIndexOrThrow(stmt, "captureSchemaVersion")
                val startThermalStatusIndex: Int =
                    getColumnIndexOrThrow(stmt, "startThermalStatus")
                val endThermalStatusIndex: Int = getColumnIndexOrThrow(stmt, "endThermalStatus")
                val staticWindowRatioIndex: Int = getColumnIndexOrThrow(stmt, "staticWindowRatio")
                val classificationIndex: Int = getColumnIndexOrThrow(stmt, "classification")
                val warningCodesIndex: Int = getColumnIndexOrThrow(stmt, "warningCodes")
                // A fresh list is built on every run of the query, so each emission is a new
                // object and earlier emissions are not changed.
                val _result: MutableList<StaticSensorCheckEntity> = mutableListOf()
                // step returns true while a row is available. An empty table gives an empty list,
                // never null.
                while (stmt.step()) {
                    val _item: StaticSensorCheckEntity
                    val _tmpId: String
                    // Non-null columns are read with getText without a null test, matching the
                    // entity's non-null String types.
                    _tmpId = stmt.getText(idIndex)
                    val _tmpStartedAtEpochMillis: Long
                    _tmpStartedAtEpochMillis = stmt.getLong(startedAtEpochMillisIndex)
                    val _tmpCompletedAtEpochMillis: Long
                    _tmpCompletedAtEpochMillis = stmt.getLong(completedAtEpochMillisIndex)
                    val _tmpRequestedDurationSeconds: Double
                    _tmpRequestedDurationSeconds = stmt.getDouble(requestedDurationSecondsIndex)
                    val _tmpMeasuredDurationSeconds: Double
                    _tmpMeasuredDurationSeconds = stmt.getDouble(measuredDurationSecondsIndex)
                    val _tmpDeviceModel: String
                    _tmpDeviceModel = stmt.getText(deviceModelIndex)
                    val _tmpAppVersion: String
                    _tmpAppVersion = stmt.getText(appVersionIndex)
                    val _tmpCaptureSchemaVersion: Int
                    // The stored 64-bit integer is narrowed with toInt, which keeps only the low
                    // 32 bits. A stored 7 reads back as 7, and so would 4294967303.
                    _tmpCaptureSchemaVersion = stmt.getLong(captureSchemaVersionIndex).toInt()
                    val _tmpStartThermalStatus: String
                    _tmpStartThermalStatus = stmt.getText(startThermalStatusIndex)
                    val _tmpEndThermalStatus: String
                    _tmpEndThermalStatus = stmt.getText(endThermalStatusIndex)
                    val _tmpStaticWindowRatio: Double
                    _tmpStaticWindowRatio = stmt.getDouble(staticWindowRatioIndex)
                    val _tmpClassification: String
                    _tmpClassification = stmt.getText(classificationIndex)
                    val _tmpWarningCodes: String
                    _tmpWarningCodes = stmt.getText(warningCodesIndex)
                    // Arguments are positional and must follow the entity constructor's parameter
                    // order. Swapping two adjacent Strings or Doubles here would still compile and
                    // would exchange their values.
                    _item = StaticSensorCheckEntity(_tmpId,_tmpStartedAtEpochMillis,_tmpCompletedAtEpochMillis,_tmpRequestedDurationSeconds,_tmpMeasuredDurationSeconds,_tmpDeviceModel,_tmpAppVersion,_tmpCaptureSchemaVersion,_tmpStartThermalStatus,_tmpEndThermalStatus,_tmpStaticWindowRatio,_tmpClassification,_tmpWarningCodes)
                    _result.add(_item)
                }
                _result
            } finally {
                stmt.close()
            }
        }

    /**
     * Emits the check with the given id, or null when no row matches. It re-emits whenever
     * static_sensor_checks changes, so if the row is removed, the next emission is null.
     */
    public override fun observeCheck(id: String): Flow<StaticSensorCheckEntity?> = createFlow(__db, false, arrayOf("static_sensor_checks")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM static_sensor_checks WHERE id=?")
            try {
                var _argIndex: Int = 1
                // The placeholder is bound on every run, because each run of the flow's block
                // prepares a fresh statement.
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMillis")
                val _columnIndexOfCompletedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "completedAtEpochMillis")
                val _columnIndexOfRequestedDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "requestedDurationSeconds")
                val _columnIndexOfMeasuredDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "measuredDurationSeconds")
                val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "deviceModel")
                val _columnIndexOfAppVersion: Int = getColumnIndexOrThrow(_stmt, "appVersion")
                val _columnIndexOfCaptureSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "captureSchemaVersion")
                val _columnIndexOfStartThermalStatus: Int = getColumnIndexOrThrow(_stmt, "startThermalStatus")
                val _columnIndexOfEndThermalStatus: Int = getColumnIndexOrThrow(_stmt, "endThermalStatus")
                val _columnIndexOfStaticWindowRatio: Int = getColumnIndexOrThrow(_stmt, "staticWindowRatio")
                val _columnIndexOfClassification: Int = getColumnIndexOrThrow(_stmt, "classification")
                val _columnIndexOfWarningCodes: Int = getColumnIndexOrThrow(_stmt, "warningCodes")
                // Only the first matching row is read. A single step decides between building the
                // entity and returning null.
                val _result: StaticSensorCheckEntity?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpStartedAtEpochMillis: Long
                    _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
                    val _tmpCompletedAtEpochMillis: Long
                    _tmpCompletedAtEpochMillis = _stmt.getLong(_columnIndexOfCompletedAtEpochMillis)
                    val _tmpRequestedDurationSeconds: Double
                    _tmpRequestedDurationSeconds = _stmt.getDouble(_columnIndexOfRequestedDurationSeconds)
                    val _tmpMeasuredDurationSeconds: Double
                    _tmpMeasuredDurationSeconds = _stmt.getDouble(_columnIndexOfMeasuredDurationSeconds)
                    val _tmpDeviceModel: String
                    _tmpDeviceModel = _stmt.getText(_columnIndexOfDeviceModel)
                    val _tmpAppVersion: String
                    _tmpAppVersion = _stmt.getText(_columnIndexOfAppVersion)
                    val _tmpCaptureSchemaVersion: Int
                    _tmpCaptureSchemaVersion = _stmt.getLong(_columnIndexOfCaptureSchemaVersion).toInt()
                    val _tmpStartThermalStatus: String
                    _tmpStartThermalStatus = _stmt.getText(_columnIndexOfStartThermalStatus)
                    val _tmpEndThermalStatus: String
                    _tmpEndThermalStatus = _stmt.getText(_columnIndexOfEndThermalStatus)
                    val _tmpStaticWindowRatio: Double
                    _tmpStaticWindowRatio = _stmt.getDouble(_columnIndexOfStaticWindowRatio)
                    val _tmpClassification: String
                    _tmpClassification = _stmt.getText(_columnIndexOfClassification)
                    val _tmpWarningCodes: String
                    _tmpWarningCodes = _stmt.getText(_columnIndexOfWarningCodes)
                    _result = StaticSensorCheckEntity(_tmpId,_tmpStartedAtEpochMillis,_tmpCompletedAtEpochMillis,_tmpRequestedDurationSeconds,_tmpMeasuredDurationSeconds,_tmpDeviceModel,_tmpAppVersion,_tmpCaptureSchemaVersion,_tmpStartThermalStatus,_tmpEndThermalStatus,_tmpStaticWindowRatio,_tmpClassification,_tmpWarningCodes)
                } else {
                    // A missing check yields null rather than an exception, so collectors must
                    // handle an absent value.
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }

    /**
     * Emits the result rows of one check ordered by sensorType. It re-queries only when
     * static_sensor_check_sensor_results changes. An id with no rows emits an empty list, not
     * null.
     */
    public override fun observeSensorResults(id: String): Flow<List<StaticSensorCheckSensorResultEntity>> =
        createFlow(
            __db,
            false,
            tableNames = arrayOf(
                "static_sensor_check_sensor_results",
            ),
        ) { connection ->
            val stmt: SQLiteStatement =
                connection.prepare(
                    "SELECT * FROM static_sensor_check_sensor_results WHERE checkId=? ORDER BY sensorType",
                )
            try {
                var argIndex: Int = 1
                // argIndex starts at 1 because SQLite placeholders are 1-based. The id is the only
                // value bound.
                stmt.bindText(argIndex, id)
                val checkIdIndex: Int = getColumnIndexOrThrow(stmt, "checkId")
                val sensorTypeIndex: Int = getColumnIndexOrThrow(stmt, "sensorType")
                val availableIndex: Int = getColumnIndexOrThrow(stmt, "available")
                val sampleCountIndex: Int = getColumnIndexOrThrow(stmt, "sampleCount")
                val expectedSampleCountIndex: Int = getColumnIndexOrThrow(stmt, "expectedSampleCount")
                val deliveryRatioIndex: Int = getColumnIndexOrThrow(stmt, "deliveryRatio")
                val estimatedDroppedSamplesIndex: Int = getColumnIndexOrThrow(stmt, "estimatedDroppedSamples")
                val maxGapSecondsIndex: Int = getColumnIndexOrThrow(stmt, "maxGapSeconds")
                val p95IntervalSecondsIndex: Int = getColumnIndexOrThrow(stmt, "p95IntervalSeconds")
                val p99IntervalSecondsIndex: Int = getColumnIndexOrThrow(stmt, "p99IntervalSeconds")
                val burstShareIndex: Int = getColumnIndexOrThrow(stmt, "burstShare")
                val nameIndex: Int = getColumnIndexOrThrow(stmt, "name")
                val vendorIndex: Int = getColumnIndexOrThrow(stmt, "vendor")
                val versionIndex: Int = getColumnIndexOrThrow(stmt, "version")
                val resolutionIndex: Int = getColumnIndexOrThrow(stmt, "resolution")
                val maximumRangeIndex: Int = getColumnIndexOrThrow(stmt, "maximumRange")
                val minimumDelayMicrosecondsIndex: Int = getColumnIndexOrThrow(stmt, "minimumDelayMicroseconds")
                val maximumDelayMicrosecondsIndex: Int = getColumnIndexOrThrow(stmt, "maximumDelayMicroseconds")
                val reportingModeIndex: Int = getColumnIndexOrThrow(stmt, "reportingMode")
                val fifoReservedEventCountIndex: Int = getColumnIndexOrThrow(stmt, "fifoReservedEventCount")
                val fifoMaximumEventCountIndex: Int = getColumnIndexOrThrow(stmt, "fifoMaximumEventCount")
                val wakeUpSensorIndex: Int = getColumnIndexOrThrow(stmt, "wakeUpSensor")
                // Rows are added in the order SQLite returns them, which the ORDER BY sets to
                // ascending sensorType. Rows sharing a sensorType have no defined order among
                // themselves.
                val _result: MutableList<StaticSensorCheckSensorResultEntity> = mutableListOf()
                while (stmt.step()) {
                    val _item: StaticSensorCheckSensorResultEntity
                    val _tmpCheckId: String
                    _tmpCheckId = stmt.getText(checkIdIndex)
                    val _tmpSensorType: Int
                    _tmpSensorType = stmt.getLong(sensorTypeIndex).toInt()
                    val _tmpAvailable: Boolean
                    val _tmp: Int
                    _tmp = stmt.getLong(availableIndex).toInt()
                    // Any nonzero stored value maps to true, so both 1 and 2 read as available.
                    // Only 0 reads as false.
                    _tmpAvailable = _tmp != 0
                    val _tmpSampleCount: Int
                    _tmpSampleCount = stmt.getLong(sampleCountIndex).toInt()
                    val _tmpExpectedSampleCount: Int
                    _tmpExpectedSampleCount = stmt.getLong(expectedSampleCountIndex).toInt()
                    val _tmpDeliveryRatio: Double
                    _tmpDeliveryRatio = stmt.getDouble(deliveryRatioIndex)
                    val _tmpEstimatedDroppedSamples: Int
                    _tmpEstimatedDroppedSamples = stmt.getLong(estimatedDroppedSamplesIndex).toInt()
                    val _tmpMaxGapSeconds: Double
                    _tmpMaxGapSeconds = stmt.getDouble(maxGapSecondsIndex)
                    val _tmpP95IntervalSeconds: Double
                    _tmpP95IntervalSeconds = stmt.getDouble(p95IntervalSecondsIndex)
                    val _tmpP99IntervalSeconds: Double
                    _tmpP99IntervalSeconds = stmt.getDouble(p99IntervalSecondsIndex)
                    val _tmpBurstShare: Double
                    _tmpBurstShare = stmt.getDouble(burstShareIndex)
                    // Each nullable column is tested with isNull before its typed getter is
                    // called. That keeps SQL NULL as Kotlin null for this field and each nullable
                    // field that follows.
                    val _tmpName: String?
                    if (stmt.isNull(nameIndex)) {
                        _tmpName = null
                    } else {
                        _tmpName = stmt.getText(nameIndex)
                    }
                    val _tmpVendor: String?
                    if (stmt.isNull(vendorIndex)) {
                        _tmpVendor = null
                    } else {
                        _tmpVendor = stmt.getText(vendorIndex)
                    }
                    val _tmpVersion: Int?
                    if (stmt.isNull(versionIndex)) {
                        _tmpVersion = null
                    } else {
                        _tmpVersion = stmt.getLong(versionIndex).toInt()
                    }
                    val _tmpResolution: Float?
                    if (stmt.isNull(resolutionIndex)) {
                        _tmpResolution = null
                    } else {
                        // The REAL column is read as a Double and narrowed to Float, undoing the
                        // widening done when binding. For values written by the adapter, this
                        // returns the original Float exactly.
                        _tmpResolution = stmt.getDouble(resolutionIndex).toFloat()
                    }
                    val _tmpMaximumRange: Float?
                    if (stmt.isNull(maximumRangeIndex)) {
                        _tmpMaximumRange = null
                    } else {
                        _tmpMaximumRange = stmt.getDouble(maximumRangeIndex).toFloat()
                    }
                    val _tmpMinimumDelayMicroseconds: Int?
                    if (stmt.isNull(minimumDelayMicrosecondsIndex)) {
                        _tmpMinimumDelayMicroseconds = null
                    } else {
                        _tmpMinimumDelayMicroseconds = stmt.getLong(minimumDelayMicrosecondsIndex).toInt()
                    }
                    val _tmpMaximumDelayMicroseconds: Int?
                    if (stmt.isNull(maximumDelayMicrosecondsIndex)) {
                        _tmpMaximumDelayMicroseconds = null
                    } else {
                        _tmpMaximumDelayMicroseconds = stmt.getLong(maximumDelayMicrosecondsIndex).toInt()
                    }
                    val _tmpReportingMode: Int?
                    if (stmt.isNull(reportingModeIndex)) {
                        _tmpReportingMode = null
                    } else {
                        _tmpReportingMode = stmt.getLong(reportingModeIndex).toInt()
                    }
                    val _tmpFifoReservedEventCount: Int?
                    if (stmt.isNull(fifoReservedEventCountIndex)) {
                        _tmpFifoReservedEventCount = null
                    } else {
                        _tmpFifoReservedEventCount = stmt.getLong(fifoReservedEventCountIndex).toInt()
                    }
                    val _tmpFifoMaximumEventCount: Int?
                    if (stmt.isNull(fifoMaximumEventCountIndex)) {
                        _tmpFifoMaximumEventCount = null
                    } else {
                        _tmpFifoMaximumEventCount = stmt.getLong(fifoMaximumEventCountIndex).toInt()
                    }
                    val _tmpWakeUpSensor: Boolean?
                    val _tmp_1: Int?
                    if (stmt.isNull(wakeUpSensorIndex)) {
                        _tmp_1 = null
                    } else {
                        _tmp_1 = stmt.getLong(wakeUpSensorIndex).toInt()
                    }
                    // Reverses the three-state encoding: NULL becomes null, 0 becomes false and
                    // any other number becomes true.
                    _tmpWakeUpSensor = _tmp_1?.let { it != 0 }
                    // Twenty-two positional arguments in the constructor's parameter order.
                    // Several neighbouring parameters share a type, such as the Double interval
                    // values and the nullable Int fields, so order mistakes here would not fail to
                    // compile.
                    _item = StaticSensorCheckSensorResultEntity(_tmpCheckId,_tmpSensorType,_tmpAvailable,_tmpSampleCount,_tmpExpectedSampleCount,_tmpDeliveryRatio,_tmpEstimatedDroppedSamples,_tmpMaxGapSeconds,_tmpP95IntervalSeconds,_tmpP99IntervalSeconds,_tmpBurstShare,_tmpName,_tmpVendor,_tmpVersion,_tmpResolution,_tmpMaximumRange,_tmpMinimumDelayMicroseconds,_tmpMaximumDelayMicroseconds,_tmpReportingMode,_tmpFifoReservedEventCount,_tmpFifoMaximumEventCount,_tmpWakeUpSensor)
                    _result.add(_item)
                }
                _result
            } finally {
                stmt.close()
            }
        }

    /**
     * Emits the metric rows of one check sorted by sensorType and then by metricName, so all
     * metrics for one sensor come together in name order. Only static_sensor_check_metrics is
     * watched.
     */
    public override fun observeMetrics(id: String): Flow<List<StaticSensorCheckMetricEntity>> =
        createFlow(
            __db,
            false,
            tableNames = arrayOf(
                "static_sensor_check_metrics",
            ),
        ) { connection ->
            val stmt: SQLiteStatement =
                connection.prepare(
                    "SELECT * FROM static_sensor_check_metrics WHERE checkId=? ORDER BY sensorType,metricName",
                )
            try {
                var argIndex: Int = 1
                // An id with no metric rows gives an empty list on each emission.
                stmt.bindText(argIndex, id)
                val checkIdIndex: Int = getColumnIndexOrThrow(stmt, "checkId")
                val sensorTypeIndex: Int = getColumnIndexOrThrow(stmt, "sensorType")
                val metricNameIndex: Int = getColumnIndexOrThrow(stmt, "metricName")
                val metricValueIndex: Int = getColumnIndexOrThrow(stmt, "metricValue")
                val unitIndex: Int = getColumnIndexOrThrow(stmt, "unit")
                val _result: MutableList<StaticSensorCheckMetricEntity> = mutableListOf()
                while (stmt.step()) {
                    val _item: StaticSensorCheckMetricEntity
                    val _tmpCheckId: String
                    _tmpCheckId = stmt.getText(checkIdIndex)
                    val _tmpSensorType: Int
                    _tmpSensorType = stmt.getLong(sensorTypeIndex).toInt()
                    val _tmpMetricName: String
                    _tmpMetricName = stmt.getText(metricNameIndex)
                    val _tmpMetricValue: Double
                    _tmpMetricValue = stmt.getDouble(metricValueIndex)
                    val _tmpUnit: String
                    _tmpUnit = stmt.getText(unitIndex)
                    // The unit text is passed through as stored, and metricValue is taken as a
                    // double with no rounding.
                    _item = StaticSensorCheckMetricEntity(_tmpCheckId,_tmpSensorType,_tmpMetricName,_tmpMetricValue,_tmpUnit)
                    _result.add(_item)
                }
                _result
            } finally {
                stmt.close()
            }
        }

    /**
     * One-shot lookup of a check by id. The flags request a read-only connection without a
     * transaction. The SQL and mapping match observeCheck, but the query runs once and returns its
     * result directly instead of through a Flow.
     */
    public override suspend fun findCheck(id: String): StaticSensorCheckEntity? = performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM static_sensor_checks WHERE id=?")
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMillis")
                val _columnIndexOfCompletedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "completedAtEpochMillis")
                val _columnIndexOfRequestedDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "requestedDurationSeconds")
                val _columnIndexOfMeasuredDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "measuredDurationSeconds")
                val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "deviceModel")
                val _columnIndexOfAppVersion: Int = getColumnIndexOrThrow(_stmt, "appVersion")
                val _columnIndexOfCaptureSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "captureSchemaVersion")
                val _columnIndexOfStartThermalStatus: Int = getColumnIndexOrThrow(_stmt, "startThermalStatus")
                val _columnIndexOfEndThermalStatus: Int = getColumnIndexOrThrow(_stmt, "endThermalStatus")
                val _columnIndexOfStaticWindowRatio: Int = getColumnIndexOrThrow(_stmt, "staticWindowRatio")
                val _columnIndexOfClassification: Int = getColumnIndexOrThrow(_stmt, "classification")
                val _columnIndexOfWarningCodes: Int = getColumnIndexOrThrow(_stmt, "warningCodes")
                // One step decides the result: an entity on a match, otherwise null.
                val _result: StaticSensorCheckEntity?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpStartedAtEpochMillis: Long
                    _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
                    val _tmpCompletedAtEpochMillis: Long
                    _tmpCompletedAtEpochMillis = _stmt.getLong(_columnIndexOfCompletedAtEpochMillis)
                    val _tmpRequestedDurationSeconds: Double
                    _tmpRequestedDurationSeconds = _stmt.getDouble(_columnIndexOfRequestedDurationSeconds)
                    val _tmpMeasuredDurationSeconds: Double
                    _tmpMeasuredDurationSeconds = _stmt.getDouble(_columnIndexOfMeasuredDurationSeconds)
                    val _tmpDeviceModel: String
                    _tmpDeviceModel = _stmt.getText(_columnIndexOfDeviceModel)
                    val _tmpAppVersion: String
                    _tmpAppVersion = _stmt.getText(_columnIndexOfAppVersion)
                    val _tmpCaptureSchemaVersion: Int
                    _tmpCaptureSchemaVersion = _stmt.getLong(_columnIndexOfCaptureSchemaVersion).toInt()
                    val _tmpStartThermalStatus: String
                    _tmpStartThermalStatus = _stmt.getText(_columnIndexOfStartThermalStatus)
                    val _tmpEndThermalStatus: String
                    _tmpEndThermalStatus = _stmt.getText(_columnIndexOfEndThermalStatus)
                    val _tmpStaticWindowRatio: Double
                    _tmpStaticWindowRatio = _stmt.getDouble(_columnIndexOfStaticWindowRatio)
                    val _tmpClassification: String
                    _tmpClassification = _stmt.getText(_columnIndexOfClassification)
                    val _tmpWarningCodes: String
                    _tmpWarningCodes = _stmt.getText(_columnIndexOfWarningCodes)
                    _result = StaticSensorCheckEntity(_tmpId,_tmpStartedAtEpochMillis,_tmpCompletedAtEpochMillis,_tmpRequestedDurationSeconds,_tmpMeasuredDurationSeconds,_tmpDeviceModel,_tmpAppVersion,_tmpCaptureSchemaVersion,_tmpStartThermalStatus,_tmpEndThermalStatus,_tmpStaticWindowRatio,_tmpClassification,_tmpWarningCodes)
                } else {
                    // An unknown id returns null instead of throwing.
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }

    /**
     * One-shot form of observeSensorResults with the same SQL, ordering and null handling,
     * returning a snapshot instead of a stream.
     */
    public override suspend fun findSensorResults(id: String): List<StaticSensorCheckSensorResultEntity> = performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM static_sensor_check_sensor_results WHERE checkId=? ORDER BY sensorType")
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfCheckId: Int = getColumnIndexOrThrow(_stmt, "checkId")
                val _columnIndexOfSensorType: Int = getColumnIndexOrThrow(_stmt, "sensorType")
                val _columnIndexOfAvailable: Int = getColumnIndexOrThrow(_stmt, "available")
                val _columnIndexOfSampleCount: Int = getColumnIndexOrThrow(_stmt, "sampleCount")
                val _columnIndexOfExpectedSampleCount: Int = getColumnIndexOrThrow(_stmt, "expectedSampleCount")
                val _columnIndexOfDeliveryRatio: Int = getColumnIndexOrThrow(_stmt, "deliveryRatio")
                val _columnIndexOfEstimatedDroppedSamples: Int = getColumnIndexOrThrow(_stmt, "estimatedDroppedSamples")
                val _columnIndexOfMaxGapSeconds: Int = getColumnIndexOrThrow(_stmt, "maxGapSeconds")
                val _columnIndexOfP95IntervalSeconds: Int = getColumnIndexOrThrow(_stmt, "p95IntervalSeconds")
                val _columnIndexOfP99IntervalSeconds: Int = getColumnIndexOrThrow(_stmt, "p99IntervalSeconds")
                val _columnIndexOfBurstShare: Int = getColumnIndexOrThrow(_stmt, "burstShare")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfVendor: Int = getColumnIndexOrThrow(_stmt, "vendor")
                val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
                val _columnIndexOfResolution: Int = getColumnIndexOrThrow(_stmt, "resolution")
                val _columnIndexOfMaximumRange: Int = getColumnIndexOrThrow(_stmt, "maximumRange")
                val _columnIndexOfMinimumDelayMicroseconds: Int = getColumnIndexOrThrow(_stmt, "minimumDelayMicroseconds")
                val _columnIndexOfMaximumDelayMicroseconds: Int = getColumnIndexOrThrow(_stmt, "maximumDelayMicroseconds")
                val _columnIndexOfReportingMode: Int = getColumnIndexOrThrow(_stmt, "reportingMode")
                val _columnIndexOfFifoReservedEventCount: Int = getColumnIndexOrThrow(_stmt, "fifoReservedEventCount")
                val _columnIndexOfFifoMaximumEventCount: Int = getColumnIndexOrThrow(_stmt, "fifoMaximumEventCount")
                val _columnIndexOfWakeUpSensor: Int = getColumnIndexOrThrow(_stmt, "wakeUpSensor")
                val _result: MutableList<StaticSensorCheckSensorResultEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: StaticSensorCheckSensorResultEntity
                    val _tmpCheckId: String
                    _tmpCheckId = _stmt.getText(_columnIndexOfCheckId)
                    val _tmpSensorType: Int
                    _tmpSensorType = _stmt.getLong(_columnIndexOfSensorType).toInt()
                    val _tmpAvailable: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfAvailable).toInt()
                    // Nonzero means available, exactly as in the flow reader, so both paths decode
                    // stored values the same way.
                    _tmpAvailable = _tmp != 0
                    val _tmpSampleCount: Int
                    _tmpSampleCount = _stmt.getLong(_columnIndexOfSampleCount).toInt()
                    val _tmpExpectedSampleCount: Int
                    _tmpExpectedSampleCount = _stmt.getLong(_columnIndexOfExpectedSampleCount).toInt()
                    val _tmpDeliveryRatio: Double
                    _tmpDeliveryRatio = _stmt.getDouble(_columnIndexOfDeliveryRatio)
                    val _tmpEstimatedDroppedSamples: Int
                    _tmpEstimatedDroppedSamples = _stmt.getLong(_columnIndexOfEstimatedDroppedSamples).toInt()
                    val _tmpMaxGapSeconds: Double
                    _tmpMaxGapSeconds = _stmt.getDouble(_columnIndexOfMaxGapSeconds)
                    val _tmpP95IntervalSeconds: Double
                    _tmpP95IntervalSeconds = _stmt.getDouble(_columnIndexOfP95IntervalSeconds)
                    val _tmpP99IntervalSeconds: Double
                    _tmpP99IntervalSeconds = _stmt.getDouble(_columnIndexOfP99IntervalSeconds)
                    val _tmpBurstShare: Double
                    _tmpBurstShare = _stmt.getDouble(_columnIndexOfBurstShare)
                    val _tmpName: String?
                    if (_stmt.isNull(_columnIndexOfName)) {
                        _tmpName = null
                    } else {
                        _tmpName = _stmt.getText(_columnIndexOfName)
                    }
                    val _tmpVendor: String?
                    if (_stmt.isNull(_columnIndexOfVendor)) {
                        _tmpVendor = null
                    } else {
                        _tmpVendor = _stmt.getText(_columnIndexOfVendor)
                    }
                    val _tmpVersion: Int?
                    if (_stmt.isNull(_columnIndexOfVersion)) {
                        _tmpVersion = null
                    } else {
                        _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
                    }
                    val _tmpResolution: Float?
                    if (_stmt.isNull(_columnIndexOfResolution)) {
                        _tmpResolution = null
                    } else {
                        _tmpResolution = _stmt.getDouble(_columnIndexOfResolution).toFloat()
                    }
                    val _tmpMaximumRange: Float?
                    if (_stmt.isNull(_columnIndexOfMaximumRange)) {
                        _tmpMaximumRange = null
                    } else {
                        _tmpMaximumRange = _stmt.getDouble(_columnIndexOfMaximumRange).toFloat()
                    }
                    val _tmpMinimumDelayMicroseconds: Int?
                    if (_stmt.isNull(_columnIndexOfMinimumDelayMicroseconds)) {
                        _tmpMinimumDelayMicroseconds = null
                    } else {
                        _tmpMinimumDelayMicroseconds = _stmt.getLong(_columnIndexOfMinimumDelayMicroseconds).toInt()
                    }
                    val _tmpMaximumDelayMicroseconds: Int?
                    if (_stmt.isNull(_columnIndexOfMaximumDelayMicroseconds)) {
                        _tmpMaximumDelayMicroseconds = null
                    } else {
                        _tmpMaximumDelayMicroseconds = _stmt.getLong(_columnIndexOfMaximumDelayMicroseconds).toInt()
                    }
                    val _tmpReportingMode: Int?
                    if (_stmt.isNull(_columnIndexOfReportingMode)) {
                        _tmpReportingMode = null
                    } else {
                        _tmpReportingMode = _stmt.getLong(_columnIndexOfReportingMode).toInt()
                    }
                    val _tmpFifoReservedEventCount: Int?
                    if (_stmt.isNull(_columnIndexOfFifoReservedEventCount)) {
                        _tmpFifoReservedEventCount = null
                    } else {
                        _tmpFifoReservedEventCount = _stmt.getLong(_columnIndexOfFifoReservedEventCount).toInt()
                    }
                    val _tmpFifoMaximumEventCount: Int?
                    if (_stmt.isNull(_columnIndexOfFifoMaximumEventCount)) {
                        _tmpFifoMaximumEventCount = null
                    } else {
                        _tmpFifoMaximumEventCount = _stmt.getLong(_columnIndexOfFifoMaximumEventCount).toInt()
                    }
                    val _tmpWakeUpSensor: Boolean?
                    val _tmp_1: Int?
                    if (_stmt.isNull(_columnIndexOfWakeUpSensor)) {
                        _tmp_1 = null
                    } else {
                        _tmp_1 = _stmt.getLong(_columnIndexOfWakeUpSensor).toInt()
                    }
                    // Null stays null, 0 gives false and any other number gives true. This matches
                    // observeSensorResults, so both readers agree for every stored value.
                    _tmpWakeUpSensor = _tmp_1?.let { it != 0 }
                    _item = StaticSensorCheckSensorResultEntity(_tmpCheckId,_tmpSensorType,_tmpAvailable,_tmpSampleCount,_tmpExpectedSampleCount,_tmpDeliveryRatio,_tmpEstimatedDroppedSamples,_tmpMaxGapSeconds,_tmpP95IntervalSeconds,_tmpP99IntervalSeconds,_tmpBurstShare,_tmpName,_tmpVendor,_tmpVersion,_tmpResolution,_tmpMaximumRange,_tmpMinimumDelayMicroseconds,_tmpMaximumDelayMicroseconds,_tmpReportingMode,_tmpFifoReservedEventCount,_tmpFifoMaximumEventCount,_tmpWakeUpSensor)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }

    /**
     * One-shot form of observeMetrics with the same SQL and ordering. It returns an empty list
     * when the id has no metric rows.
     */
    public override suspend fun findMetrics(id: String): List<StaticSensorCheckMetricEntity> = performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM static_sensor_check_metrics WHERE checkId=? ORDER BY sensorType,metricName")
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfCheckId: Int = getColumnIndexOrThrow(_stmt, "checkId")
                val _columnIndexOfSensorType: Int = getColumnIndexOrThrow(_stmt, "sensorType")
                val _columnIndexOfMetricName: Int = getColumnIndexOrThrow(_stmt, "metricName")
                val _columnIndexOfMetricValue: Int = getColumnIndexOrThrow(_stmt, "metricValue")
                val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
                val _result: MutableList<StaticSensorCheckMetricEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: StaticSensorCheckMetricEntity
                    val _tmpCheckId: String
                    _tmpCheckId = _stmt.getText(_columnIndexOfCheckId)
                    val _tmpSensorType: Int
                    _tmpSensorType = _stmt.getLong(_columnIndexOfSensorType).toInt()
                    val _tmpMetricName: String
                    _tmpMetricName = _stmt.getText(_columnIndexOfMetricName)
                    val _tmpMetricValue: Double
                    _tmpMetricValue = _stmt.getDouble(_columnIndexOfMetricValue)
                    val _tmpUnit: String
                    _tmpUnit = _stmt.getText(_columnIndexOfUnit)
                    _item = StaticSensorCheckMetricEntity(_tmpCheckId,_tmpSensorType,_tmpMetricName,_tmpMetricValue,_tmpUnit)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }

    /**
     * Counts rows in static_sensor_checks only. Child result and metric rows are not included.
     */
    public override suspend fun count(): Long = performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare("SELECT COUNT(*) FROM static_sensor_checks")
            try {
                val _result: Long
                // COUNT(*) yields exactly one row even on an empty table, where the value is 0, so
                // this first step is expected to succeed.
                if (_stmt.step()) {
                    val _tmp: Long
                    // Column 0 is the only column, the count itself.
                    _tmp = _stmt.getLong(0)
                    _result = _tmp
                } else {
                    // Fallback for the case where no row comes back. It gives the same value an
                    // empty table would.
                    _result = 0L
                }
                _result
            } finally {
                _stmt.close()
            }
        }

    /**
     * Returns check ids only, newest completion first. Unlike observeChecks there is no id
     * tiebreak, so two checks completed in the same millisecond may come back in either order.
     */
    public override suspend fun findAllIds(): List<String> = performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare("SELECT id FROM static_sensor_checks ORDER BY completedAtEpochMillis DESC")
            try {
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    val _item: String
                    // Index 0 is the only selected column, id, so no lookup by name is needed.
                    _item = _stmt.getText(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }

    public companion object {
        /**
         * The list is empty because every field in this class is stored as a plain INTEGER, REAL
         * or TEXT value, so no converter class is needed.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
