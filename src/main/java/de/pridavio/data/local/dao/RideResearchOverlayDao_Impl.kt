/*
 * Stores research overlays for rides and their time windows in two SQLite tables,
 * ride_research_overlays and ride_research_overlay_windows, through a RoomDatabase. Two insert
 * adapters are built once in init and turn entity fields into positional parameters. insertOverlay
 * and insertWindows run those adapters inside write transactions. Every read prepares a statement
 * on a connection lent by performSuspending or createFlow, binds its key, resolves column
 * positions by name, steps through the rows to rebuild entities and closes the statement in a
 * finally block. Overlay rows and window rows are written by separate calls, and no method here
 * ties the overlay's windowCount to the window rows actually stored.
 */
package de.pridavio.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import de.pridavio.data.local.entity.RideResearchOverlayEntity
import de.pridavio.data.local.entity.RideResearchOverlayWindowEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * LocalVariableName silences the naming warning for the underscore-prefixed locals such as _stmt,
 * _result and _argIndex used in every method.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class RideResearchOverlayDao_Impl(
  __db: RoomDatabase,
) : RideResearchOverlayDao {
  /**
   * Database whose connections every method borrows. It is assigned once in init and never
   * replaced, so all reads and writes go through the same RoomDatabase.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by every insertOverlay call, so each insert only binds values onto a
   * statement made from the fixed SQL below.
   */
  private val __insertAdapterOfRideResearchOverlayEntity:
      EntityInsertAdapter<RideResearchOverlayEntity>

  /**
   * Built once and reused by insertWindows, which hands it the whole list so that one prepared
   * statement is bound and run once per window.
   */
  private val __insertAdapterOfRideResearchOverlayWindowEntity:
      EntityInsertAdapter<RideResearchOverlayWindowEntity>
  /**
   * Both adapters are created here rather than per call. Their SQL text and bind order are fixed
   * for the lifetime of this object.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfRideResearchOverlayEntity = object :
        EntityInsertAdapter<RideResearchOverlayEntity>() {
      // With OR ABORT, a row that breaks a table constraint, such as a duplicate key, makes the
      // statement fail and the insert throws instead of replacing or skipping the row. The 19
      // column names and 19 placeholders must stay in the same order as the bind indices below, or
      // values land in the wrong columns without any error.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `ride_research_overlays` (`overlayId`,`rideId`,`artifactHash`,`rideExportSha256`,`formatVersion`,`analysisContractVersion`,`analysisType`,`analysisMethod`,`analysisPipelineVersion`,`sourceExportFormatVersion`,`sourcePlatform`,`timeBasis`,`timeWindowSemantics`,`createdAt`,`importedAtEpochMillis`,`sourceRideFingerprint`,`sourceRideFingerprintAlgorithm`,`windowCount`,`provenance`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind indices are 1-based and follow the column list: index 1 fills overlayId and index 19
      // fills provenance. Every field here is bound as non-null text or integer, so no NULL is
      // ever written to this table.
      protected override fun bind(statement: SQLiteStatement, entity: RideResearchOverlayEntity) {
        statement.bindText(1, entity.overlayId)
        statement.bindText(2, entity.rideId)
        statement.bindText(3, entity.artifactHash)
        statement.bindText(4, entity.rideExportSha256)
        // Int fields are widened with toLong because SQLite integers are 64-bit. The widening
        // never loses a value, and the reads turn them back with toInt.
        statement.bindLong(5, entity.formatVersion.toLong())
        statement.bindLong(6, entity.analysisContractVersion.toLong())
        statement.bindText(7, entity.analysisType)
        statement.bindText(8, entity.analysisMethod)
        statement.bindText(9, entity.analysisPipelineVersion)
        statement.bindLong(10, entity.sourceExportFormatVersion.toLong())
        statement.bindText(11, entity.sourcePlatform)
        statement.bindText(12, entity.timeBasis)
        statement.bindText(13, entity.timeWindowSemantics)
        // createdAt is stored as text, so ORDER BY createdAt in observeForRide and findForRide
        // compares it character by character, not as a number or time value.
        statement.bindText(14, entity.createdAt)
        statement.bindLong(15, entity.importedAtEpochMillis)
        statement.bindText(16, entity.sourceRideFingerprint)
        statement.bindText(17, entity.sourceRideFingerprintAlgorithm)
        // windowCount is written exactly as the entity holds it. It is not derived from the window
        // rows, so countWindows may return a different number.
        statement.bindLong(18, entity.windowCount.toLong())
        statement.bindText(19, entity.provenance)
      }
    }
    this.__insertAdapterOfRideResearchOverlayWindowEntity = object :
        EntityInsertAdapter<RideResearchOverlayWindowEntity>() {
      // Seven columns take seven placeholders. As with the overlay insert, a constraint failure
      // under OR ABORT throws out of insertWindows.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `ride_research_overlay_windows` (`overlayId`,`windowStartSeconds`,`windowEndSeconds`,`sourceWindowIndex`,`activityClass`,`activityProvenance`,`qualityFlags`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement,
          entity: RideResearchOverlayWindowEntity) {
        statement.bindText(1, entity.overlayId)
        // Window bounds are bound as doubles, so fractional seconds such as 12.5 survive the round
        // trip through findWindows unchanged.
        statement.bindDouble(2, entity.windowStartSeconds)
        statement.bindDouble(3, entity.windowEndSeconds)
        // sourceWindowIndex is the only nullable value written by either adapter. A null must
        // become SQL NULL rather than 0, so that findWindows can tell a missing index from a real
        // index 0.
        val _tmpSourceWindowIndex: Int? = entity.sourceWindowIndex
        if (_tmpSourceWindowIndex == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpSourceWindowIndex.toLong())
        }
        statement.bindText(5, entity.activityClass)
        statement.bindText(6, entity.activityProvenance)
        statement.bindText(7, entity.qualityFlags)
      }
    }
  }

  /**
   * isReadOnly false and inTransaction true make performSuspending run this single insert on a
   * writer connection inside its own transaction. A constraint failure reaches the suspending
   * caller as an exception.
   */
  public override suspend fun insertOverlay(overlay: RideResearchOverlayEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfRideResearchOverlayEntity.insert(_connection, overlay)
  }

  /**
   * The whole list goes in one transaction: the adapter executes its statement once per element,
   * and an exception from any row ends the transaction without committing, so no window of the
   * list is kept. An empty list executes nothing. The overlay row comes from a separate
   * insertOverlay transaction, so a failure here does not remove an overlay that was inserted
   * before.
   */
  public override suspend fun insertWindows(windows: List<RideResearchOverlayWindowEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfRideResearchOverlayWindowEntity.insert(_connection, windows)
  }

  /**
   * Unlike findForRide, this returns a Flow that runs the query again whenever Room reports a
   * change to ride_research_overlays, the only table passed to createFlow. Writes that touch only
   * ride_research_overlay_windows do not cause a new emission. A ride with no overlays emits an
   * empty list.
   */
  public override fun observeForRide(rideId: String): Flow<List<RideResearchOverlayEntity>> {
    // Sorts newest createdAt first by string comparison, then by overlayId descending. Two
    // overlays with equal createdAt and ids "a" and "b" always come out as "b" then "a", so
    // repeated emissions list rows in the same order.
    val _sql: String =
        "SELECT * FROM ride_research_overlays WHERE rideId = ? ORDER BY createdAt DESC, overlayId DESC"
    // The false argument keeps each run of the query outside a transaction. The String array names
    // the tables whose changes trigger a new run.
    return createFlow(__db, false, arrayOf("ride_research_overlays")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameters start at 1, so the single ? in the query takes rideId.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, rideId)
        // Positions are resolved by name once per run, before any row is read, because SELECT *
        // yields columns in table order. getColumnIndexOrThrow throws when a column is missing
        // instead of letting a read land on the wrong field.
        val _columnIndexOfOverlayId: Int = getColumnIndexOrThrow(_stmt, "overlayId")
        val _columnIndexOfRideId: Int = getColumnIndexOrThrow(_stmt, "rideId")
        val _columnIndexOfArtifactHash: Int = getColumnIndexOrThrow(_stmt, "artifactHash")
        val _columnIndexOfRideExportSha256: Int = getColumnIndexOrThrow(_stmt, "rideExportSha256")
        val _columnIndexOfFormatVersion: Int = getColumnIndexOrThrow(_stmt, "formatVersion")
        val _columnIndexOfAnalysisContractVersion: Int =
            getColumnIndexOrThrow(_stmt, "analysisContractVersion")
        val _columnIndexOfAnalysisType: Int = getColumnIndexOrThrow(_stmt, "analysisType")
        val _columnIndexOfAnalysisMethod: Int = getColumnIndexOrThrow(_stmt, "analysisMethod")
        val _columnIndexOfAnalysisPipelineVersion: Int =
            getColumnIndexOrThrow(_stmt, "analysisPipelineVersion")
        val _columnIndexOfSourceExportFormatVersion: Int =
            getColumnIndexOrThrow(_stmt, "sourceExportFormatVersion")
        val _columnIndexOfSourcePlatform: Int = getColumnIndexOrThrow(_stmt, "sourcePlatform")
        val _columnIndexOfTimeBasis: Int = getColumnIndexOrThrow(_stmt, "timeBasis")
        val _columnIndexOfTimeWindowSemantics: Int =
            getColumnIndexOrThrow(_stmt, "timeWindowSemantics")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfImportedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "importedAtEpochMillis")
        val _columnIndexOfSourceRideFingerprint: Int =
            getColumnIndexOrThrow(_stmt, "sourceRideFingerprint")
        val _columnIndexOfSourceRideFingerprintAlgorithm: Int =
            getColumnIndexOrThrow(_stmt, "sourceRideFingerprintAlgorithm")
        val _columnIndexOfWindowCount: Int = getColumnIndexOrThrow(_stmt, "windowCount")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _result: MutableList<RideResearchOverlayEntity> = mutableListOf()
        // Each step() moves to the next matching row and returns false after the last one, which
        // ends the loop. When no row matches, _result stays empty.
        while (_stmt.step()) {
          val _item: RideResearchOverlayEntity
          val _tmpOverlayId: String
          _tmpOverlayId = _stmt.getText(_columnIndexOfOverlayId)
          val _tmpRideId: String
          _tmpRideId = _stmt.getText(_columnIndexOfRideId)
          val _tmpArtifactHash: String
          _tmpArtifactHash = _stmt.getText(_columnIndexOfArtifactHash)
          val _tmpRideExportSha256: String
          _tmpRideExportSha256 = _stmt.getText(_columnIndexOfRideExportSha256)
          val _tmpFormatVersion: Int
          // Integer columns are read as Long and narrowed with toInt, which keeps only the low 32
          // bits of a stored value outside the Int range.
          _tmpFormatVersion = _stmt.getLong(_columnIndexOfFormatVersion).toInt()
          val _tmpAnalysisContractVersion: Int
          _tmpAnalysisContractVersion = _stmt.getLong(_columnIndexOfAnalysisContractVersion).toInt()
          val _tmpAnalysisType: String
          _tmpAnalysisType = _stmt.getText(_columnIndexOfAnalysisType)
          val _tmpAnalysisMethod: String
          _tmpAnalysisMethod = _stmt.getText(_columnIndexOfAnalysisMethod)
          val _tmpAnalysisPipelineVersion: String
          _tmpAnalysisPipelineVersion = _stmt.getText(_columnIndexOfAnalysisPipelineVersion)
          val _tmpSourceExportFormatVersion: Int
          _tmpSourceExportFormatVersion =
              _stmt.getLong(_columnIndexOfSourceExportFormatVersion).toInt()
          val _tmpSourcePlatform: String
          _tmpSourcePlatform = _stmt.getText(_columnIndexOfSourcePlatform)
          val _tmpTimeBasis: String
          _tmpTimeBasis = _stmt.getText(_columnIndexOfTimeBasis)
          val _tmpTimeWindowSemantics: String
          _tmpTimeWindowSemantics = _stmt.getText(_columnIndexOfTimeWindowSemantics)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpImportedAtEpochMillis: Long
          _tmpImportedAtEpochMillis = _stmt.getLong(_columnIndexOfImportedAtEpochMillis)
          val _tmpSourceRideFingerprint: String
          _tmpSourceRideFingerprint = _stmt.getText(_columnIndexOfSourceRideFingerprint)
          val _tmpSourceRideFingerprintAlgorithm: String
          _tmpSourceRideFingerprintAlgorithm =
              _stmt.getText(_columnIndexOfSourceRideFingerprintAlgorithm)
          val _tmpWindowCount: Int
          _tmpWindowCount = _stmt.getLong(_columnIndexOfWindowCount).toInt()
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          // The constructor takes its 19 arguments by position, in the same order as the insert
          // column list.
          _item =
              RideResearchOverlayEntity(_tmpOverlayId,_tmpRideId,_tmpArtifactHash,_tmpRideExportSha256,_tmpFormatVersion,_tmpAnalysisContractVersion,_tmpAnalysisType,_tmpAnalysisMethod,_tmpAnalysisPipelineVersion,_tmpSourceExportFormatVersion,_tmpSourcePlatform,_tmpTimeBasis,_tmpTimeWindowSemantics,_tmpCreatedAt,_tmpImportedAtEpochMillis,_tmpSourceRideFingerprint,_tmpSourceRideFingerprintAlgorithm,_tmpWindowCount,_tmpProvenance)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same SQL and row mapping as observeForRide, but run only once. performSuspending is called
   * with isReadOnly true and no transaction, and the list reflects the table at the time of the
   * call.
   */
  public override suspend fun findForRide(rideId: String): List<RideResearchOverlayEntity> {
    val _sql: String =
        "SELECT * FROM ride_research_overlays WHERE rideId = ? ORDER BY createdAt DESC, overlayId DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // rideId fills the only placeholder at position 1.
        _stmt.bindText(_argIndex, rideId)
        val _columnIndexOfOverlayId: Int = getColumnIndexOrThrow(_stmt, "overlayId")
        val _columnIndexOfRideId: Int = getColumnIndexOrThrow(_stmt, "rideId")
        val _columnIndexOfArtifactHash: Int = getColumnIndexOrThrow(_stmt, "artifactHash")
        val _columnIndexOfRideExportSha256: Int = getColumnIndexOrThrow(_stmt, "rideExportSha256")
        val _columnIndexOfFormatVersion: Int = getColumnIndexOrThrow(_stmt, "formatVersion")
        val _columnIndexOfAnalysisContractVersion: Int =
            getColumnIndexOrThrow(_stmt, "analysisContractVersion")
        val _columnIndexOfAnalysisType: Int = getColumnIndexOrThrow(_stmt, "analysisType")
        val _columnIndexOfAnalysisMethod: Int = getColumnIndexOrThrow(_stmt, "analysisMethod")
        val _columnIndexOfAnalysisPipelineVersion: Int =
            getColumnIndexOrThrow(_stmt, "analysisPipelineVersion")
        val _columnIndexOfSourceExportFormatVersion: Int =
            getColumnIndexOrThrow(_stmt, "sourceExportFormatVersion")
        val _columnIndexOfSourcePlatform: Int = getColumnIndexOrThrow(_stmt, "sourcePlatform")
        val _columnIndexOfTimeBasis: Int = getColumnIndexOrThrow(_stmt, "timeBasis")
        val _columnIndexOfTimeWindowSemantics: Int =
            getColumnIndexOrThrow(_stmt, "timeWindowSemantics")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfImportedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "importedAtEpochMillis")
        val _columnIndexOfSourceRideFingerprint: Int =
            getColumnIndexOrThrow(_stmt, "sourceRideFingerprint")
        val _columnIndexOfSourceRideFingerprintAlgorithm: Int =
            getColumnIndexOrThrow(_stmt, "sourceRideFingerprintAlgorithm")
        val _columnIndexOfWindowCount: Int = getColumnIndexOrThrow(_stmt, "windowCount")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        // Filled in query order, so the first element has the greatest createdAt.
        val _result: MutableList<RideResearchOverlayEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RideResearchOverlayEntity
          val _tmpOverlayId: String
          _tmpOverlayId = _stmt.getText(_columnIndexOfOverlayId)
          val _tmpRideId: String
          _tmpRideId = _stmt.getText(_columnIndexOfRideId)
          val _tmpArtifactHash: String
          _tmpArtifactHash = _stmt.getText(_columnIndexOfArtifactHash)
          val _tmpRideExportSha256: String
          _tmpRideExportSha256 = _stmt.getText(_columnIndexOfRideExportSha256)
          val _tmpFormatVersion: Int
          _tmpFormatVersion = _stmt.getLong(_columnIndexOfFormatVersion).toInt()
          val _tmpAnalysisContractVersion: Int
          _tmpAnalysisContractVersion = _stmt.getLong(_columnIndexOfAnalysisContractVersion).toInt()
          val _tmpAnalysisType: String
          _tmpAnalysisType = _stmt.getText(_columnIndexOfAnalysisType)
          val _tmpAnalysisMethod: String
          _tmpAnalysisMethod = _stmt.getText(_columnIndexOfAnalysisMethod)
          val _tmpAnalysisPipelineVersion: String
          _tmpAnalysisPipelineVersion = _stmt.getText(_columnIndexOfAnalysisPipelineVersion)
          val _tmpSourceExportFormatVersion: Int
          _tmpSourceExportFormatVersion =
              _stmt.getLong(_columnIndexOfSourceExportFormatVersion).toInt()
          val _tmpSourcePlatform: String
          _tmpSourcePlatform = _stmt.getText(_columnIndexOfSourcePlatform)
          val _tmpTimeBasis: String
          _tmpTimeBasis = _stmt.getText(_columnIndexOfTimeBasis)
          val _tmpTimeWindowSemantics: String
          _tmpTimeWindowSemantics = _stmt.getText(_columnIndexOfTimeWindowSemantics)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpImportedAtEpochMillis: Long
          _tmpImportedAtEpochMillis = _stmt.getLong(_columnIndexOfImportedAtEpochMillis)
          val _tmpSourceRideFingerprint: String
          _tmpSourceRideFingerprint = _stmt.getText(_columnIndexOfSourceRideFingerprint)
          val _tmpSourceRideFingerprintAlgorithm: String
          _tmpSourceRideFingerprintAlgorithm =
              _stmt.getText(_columnIndexOfSourceRideFingerprintAlgorithm)
          val _tmpWindowCount: Int
          _tmpWindowCount = _stmt.getLong(_columnIndexOfWindowCount).toInt()
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          _item =
              RideResearchOverlayEntity(_tmpOverlayId,_tmpRideId,_tmpArtifactHash,_tmpRideExportSha256,_tmpFormatVersion,_tmpAnalysisContractVersion,_tmpAnalysisType,_tmpAnalysisMethod,_tmpAnalysisPipelineVersion,_tmpSourceExportFormatVersion,_tmpSourcePlatform,_tmpTimeBasis,_tmpTimeWindowSemantics,_tmpCreatedAt,_tmpImportedAtEpochMillis,_tmpSourceRideFingerprint,_tmpSourceRideFingerprintAlgorithm,_tmpWindowCount,_tmpProvenance)
          _result.add(_item)
        }
        // The lambda's last expression is its value, so this list is what performSuspending
        // returns to the caller.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the overlay whose overlayId equals the argument, or null when no row matches. At most
   * one row is read.
   */
  public override suspend fun findById(overlayId: String): RideResearchOverlayEntity? {
    val _sql: String = "SELECT * FROM ride_research_overlays WHERE overlayId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Text binding means the match on overlayId is an exact string comparison.
        _stmt.bindText(_argIndex, overlayId)
        val _columnIndexOfOverlayId: Int = getColumnIndexOrThrow(_stmt, "overlayId")
        val _columnIndexOfRideId: Int = getColumnIndexOrThrow(_stmt, "rideId")
        val _columnIndexOfArtifactHash: Int = getColumnIndexOrThrow(_stmt, "artifactHash")
        val _columnIndexOfRideExportSha256: Int = getColumnIndexOrThrow(_stmt, "rideExportSha256")
        val _columnIndexOfFormatVersion: Int = getColumnIndexOrThrow(_stmt, "formatVersion")
        val _columnIndexOfAnalysisContractVersion: Int =
            getColumnIndexOrThrow(_stmt, "analysisContractVersion")
        val _columnIndexOfAnalysisType: Int = getColumnIndexOrThrow(_stmt, "analysisType")
        val _columnIndexOfAnalysisMethod: Int = getColumnIndexOrThrow(_stmt, "analysisMethod")
        val _columnIndexOfAnalysisPipelineVersion: Int =
            getColumnIndexOrThrow(_stmt, "analysisPipelineVersion")
        val _columnIndexOfSourceExportFormatVersion: Int =
            getColumnIndexOrThrow(_stmt, "sourceExportFormatVersion")
        val _columnIndexOfSourcePlatform: Int = getColumnIndexOrThrow(_stmt, "sourcePlatform")
        val _columnIndexOfTimeBasis: Int = getColumnIndexOrThrow(_stmt, "timeBasis")
        val _columnIndexOfTimeWindowSemantics: Int =
            getColumnIndexOrThrow(_stmt, "timeWindowSemantics")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfImportedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "importedAtEpochMillis")
        val _columnIndexOfSourceRideFingerprint: Int =
            getColumnIndexOrThrow(_stmt, "sourceRideFingerprint")
        val _columnIndexOfSourceRideFingerprintAlgorithm: Int =
            getColumnIndexOrThrow(_stmt, "sourceRideFingerprintAlgorithm")
        val _columnIndexOfWindowCount: Int = getColumnIndexOrThrow(_stmt, "windowCount")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _result: RideResearchOverlayEntity?
        if (_stmt.step()) {
          val _tmpOverlayId: String
          _tmpOverlayId = _stmt.getText(_columnIndexOfOverlayId)
          val _tmpRideId: String
          _tmpRideId = _stmt.getText(_columnIndexOfRideId)
          val _tmpArtifactHash: String
          _tmpArtifactHash = _stmt.getText(_columnIndexOfArtifactHash)
          val _tmpRideExportSha256: String
          _tmpRideExportSha256 = _stmt.getText(_columnIndexOfRideExportSha256)
          val _tmpFormatVersion: Int
          _tmpFormatVersion = _stmt.getLong(_columnIndexOfFormatVersion).toInt()
          val _tmpAnalysisContractVersion: Int
          _tmpAnalysisContractVersion = _stmt.getLong(_columnIndexOfAnalysisContractVersion).toInt()
          val _tmpAnalysisType: String
          _tmpAnalysisType = _stmt.getText(_columnIndexOfAnalysisType)
          val _tmpAnalysisMethod: String
          _tmpAnalysisMethod = _stmt.getText(_columnIndexOfAnalysisMethod)
          val _tmpAnalysisPipelineVersion: String
          _tmpAnalysisPipelineVersion = _stmt.getText(_columnIndexOfAnalysisPipelineVersion)
          val _tmpSourceExportFormatVersion: Int
          _tmpSourceExportFormatVersion =
              _stmt.getLong(_columnIndexOfSourceExportFormatVersion).toInt()
          val _tmpSourcePlatform: String
          _tmpSourcePlatform = _stmt.getText(_columnIndexOfSourcePlatform)
          val _tmpTimeBasis: String
          _tmpTimeBasis = _stmt.getText(_columnIndexOfTimeBasis)
          val _tmpTimeWindowSemantics: String
          _tmpTimeWindowSemantics = _stmt.getText(_columnIndexOfTimeWindowSemantics)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpImportedAtEpochMillis: Long
          _tmpImportedAtEpochMillis = _stmt.getLong(_columnIndexOfImportedAtEpochMillis)
          val _tmpSourceRideFingerprint: String
          _tmpSourceRideFingerprint = _stmt.getText(_columnIndexOfSourceRideFingerprint)
          val _tmpSourceRideFingerprintAlgorithm: String
          _tmpSourceRideFingerprintAlgorithm =
              _stmt.getText(_columnIndexOfSourceRideFingerprintAlgorithm)
          val _tmpWindowCount: Int
          _tmpWindowCount = _stmt.getLong(_columnIndexOfWindowCount).toInt()
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          _result =
              RideResearchOverlayEntity(_tmpOverlayId,_tmpRideId,_tmpArtifactHash,_tmpRideExportSha256,_tmpFormatVersion,_tmpAnalysisContractVersion,_tmpAnalysisType,_tmpAnalysisMethod,_tmpAnalysisPipelineVersion,_tmpSourceExportFormatVersion,_tmpSourcePlatform,_tmpTimeBasis,_tmpTimeWindowSemantics,_tmpCreatedAt,_tmpImportedAtEpochMillis,_tmpSourceRideFingerprint,_tmpSourceRideFingerprintAlgorithm,_tmpWindowCount,_tmpProvenance)
        } else {
          // Reached when the first step() finds no row.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns an overlay whose artifactHash equals the argument, or null when none matches. The
   * query has no ORDER BY, so if several rows shared an artifactHash, the one read here would be
   * whichever SQLite returns first.
   */
  public override suspend fun findByArtifactHash(artifactHash: String): RideResearchOverlayEntity? {
    val _sql: String = "SELECT * FROM ride_research_overlays WHERE artifactHash = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The hash string is compared exactly, so values that differ only in letter case do not
        // match.
        _stmt.bindText(_argIndex, artifactHash)
        val _columnIndexOfOverlayId: Int = getColumnIndexOrThrow(_stmt, "overlayId")
        val _columnIndexOfRideId: Int = getColumnIndexOrThrow(_stmt, "rideId")
        val _columnIndexOfArtifactHash: Int = getColumnIndexOrThrow(_stmt, "artifactHash")
        val _columnIndexOfRideExportSha256: Int = getColumnIndexOrThrow(_stmt, "rideExportSha256")
        val _columnIndexOfFormatVersion: Int = getColumnIndexOrThrow(_stmt, "formatVersion")
        val _columnIndexOfAnalysisContractVersion: Int =
            getColumnIndexOrThrow(_stmt, "analysisContractVersion")
        val _columnIndexOfAnalysisType: Int = getColumnIndexOrThrow(_stmt, "analysisType")
        val _columnIndexOfAnalysisMethod: Int = getColumnIndexOrThrow(_stmt, "analysisMethod")
        val _columnIndexOfAnalysisPipelineVersion: Int =
            getColumnIndexOrThrow(_stmt, "analysisPipelineVersion")
        val _columnIndexOfSourceExportFormatVersion: Int =
            getColumnIndexOrThrow(_stmt, "sourceExportFormatVersion")
        val _columnIndexOfSourcePlatform: Int = getColumnIndexOrThrow(_stmt, "sourcePlatform")
        val _columnIndexOfTimeBasis: Int = getColumnIndexOrThrow(_stmt, "timeBasis")
        val _columnIndexOfTimeWindowSemantics: Int =
            getColumnIndexOrThrow(_stmt, "timeWindowSemantics")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfImportedAtEpochMillis: Int =
            getColumnIndexOrThrow(_stmt, "importedAtEpochMillis")
        val _columnIndexOfSourceRideFingerprint: Int =
            getColumnIndexOrThrow(_stmt, "sourceRideFingerprint")
        val _columnIndexOfSourceRideFingerprintAlgorithm: Int =
            getColumnIndexOrThrow(_stmt, "sourceRideFingerprintAlgorithm")
        val _columnIndexOfWindowCount: Int = getColumnIndexOrThrow(_stmt, "windowCount")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _result: RideResearchOverlayEntity?
        if (_stmt.step()) {
          val _tmpOverlayId: String
          _tmpOverlayId = _stmt.getText(_columnIndexOfOverlayId)
          val _tmpRideId: String
          _tmpRideId = _stmt.getText(_columnIndexOfRideId)
          val _tmpArtifactHash: String
          _tmpArtifactHash = _stmt.getText(_columnIndexOfArtifactHash)
          val _tmpRideExportSha256: String
          _tmpRideExportSha256 = _stmt.getText(_columnIndexOfRideExportSha256)
          val _tmpFormatVersion: Int
          _tmpFormatVersion = _stmt.getLong(_columnIndexOfFormatVersion).toInt()
          val _tmpAnalysisContractVersion: Int
          _tmpAnalysisContractVersion = _stmt.getLong(_columnIndexOfAnalysisContractVersion).toInt()
          val _tmpAnalysisType: String
          _tmpAnalysisType = _stmt.getText(_columnIndexOfAnalysisType)
          val _tmpAnalysisMethod: String
          _tmpAnalysisMethod = _stmt.getText(_columnIndexOfAnalysisMethod)
          val _tmpAnalysisPipelineVersion: String
          _tmpAnalysisPipelineVersion = _stmt.getText(_columnIndexOfAnalysisPipelineVersion)
          val _tmpSourceExportFormatVersion: Int
          _tmpSourceExportFormatVersion =
              _stmt.getLong(_columnIndexOfSourceExportFormatVersion).toInt()
          val _tmpSourcePlatform: String
          _tmpSourcePlatform = _stmt.getText(_columnIndexOfSourcePlatform)
          val _tmpTimeBasis: String
          _tmpTimeBasis = _stmt.getText(_columnIndexOfTimeBasis)
          val _tmpTimeWindowSemantics: String
          _tmpTimeWindowSemantics = _stmt.getText(_columnIndexOfTimeWindowSemantics)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpImportedAtEpochMillis: Long
          _tmpImportedAtEpochMillis = _stmt.getLong(_columnIndexOfImportedAtEpochMillis)
          val _tmpSourceRideFingerprint: String
          _tmpSourceRideFingerprint = _stmt.getText(_columnIndexOfSourceRideFingerprint)
          val _tmpSourceRideFingerprintAlgorithm: String
          _tmpSourceRideFingerprintAlgorithm =
              _stmt.getText(_columnIndexOfSourceRideFingerprintAlgorithm)
          val _tmpWindowCount: Int
          _tmpWindowCount = _stmt.getLong(_columnIndexOfWindowCount).toInt()
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          _result =
              RideResearchOverlayEntity(_tmpOverlayId,_tmpRideId,_tmpArtifactHash,_tmpRideExportSha256,_tmpFormatVersion,_tmpAnalysisContractVersion,_tmpAnalysisType,_tmpAnalysisMethod,_tmpAnalysisPipelineVersion,_tmpSourceExportFormatVersion,_tmpSourcePlatform,_tmpTimeBasis,_tmpTimeWindowSemantics,_tmpCreatedAt,_tmpImportedAtEpochMillis,_tmpSourceRideFingerprint,_tmpSourceRideFingerprintAlgorithm,_tmpWindowCount,_tmpProvenance)
        } else {
          // No overlay has this artifactHash.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one overlay's windows sorted by start and then by end, both ascending. For windows
   * (10.0, 20.0), (0.0, 30.0) and (0.0, 5.0) the result is (0.0, 5.0), (0.0, 30.0), (10.0, 20.0).
   * An overlayId with no windows gives an empty list.
   */
  public override suspend fun findWindows(overlayId: String): List<RideResearchOverlayWindowEntity> {
    val _sql: String =
        "SELECT * FROM ride_research_overlay_windows WHERE overlayId = ? ORDER BY windowStartSeconds, windowEndSeconds"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds overlayId, the only key this query filters on.
        _stmt.bindText(_argIndex, overlayId)
        val _columnIndexOfOverlayId: Int = getColumnIndexOrThrow(_stmt, "overlayId")
        val _columnIndexOfWindowStartSeconds: Int =
            getColumnIndexOrThrow(_stmt, "windowStartSeconds")
        val _columnIndexOfWindowEndSeconds: Int = getColumnIndexOrThrow(_stmt, "windowEndSeconds")
        val _columnIndexOfSourceWindowIndex: Int = getColumnIndexOrThrow(_stmt, "sourceWindowIndex")
        val _columnIndexOfActivityClass: Int = getColumnIndexOrThrow(_stmt, "activityClass")
        val _columnIndexOfActivityProvenance: Int =
            getColumnIndexOrThrow(_stmt, "activityProvenance")
        val _columnIndexOfQualityFlags: Int = getColumnIndexOrThrow(_stmt, "qualityFlags")
        // Rows are appended in the order the ORDER BY clause returns them.
        val _result: MutableList<RideResearchOverlayWindowEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RideResearchOverlayWindowEntity
          val _tmpOverlayId: String
          _tmpOverlayId = _stmt.getText(_columnIndexOfOverlayId)
          val _tmpWindowStartSeconds: Double
          // getDouble returns the stored real value, including any fractional part written by the
          // insert adapter.
          _tmpWindowStartSeconds = _stmt.getDouble(_columnIndexOfWindowStartSeconds)
          val _tmpWindowEndSeconds: Double
          _tmpWindowEndSeconds = _stmt.getDouble(_columnIndexOfWindowEndSeconds)
          val _tmpSourceWindowIndex: Int?
          if (_stmt.isNull(_columnIndexOfSourceWindowIndex)) {
            _tmpSourceWindowIndex = null
          } else {
            _tmpSourceWindowIndex = _stmt.getLong(_columnIndexOfSourceWindowIndex).toInt()
          }
          val _tmpActivityClass: String
          _tmpActivityClass = _stmt.getText(_columnIndexOfActivityClass)
          val _tmpActivityProvenance: String
          _tmpActivityProvenance = _stmt.getText(_columnIndexOfActivityProvenance)
          val _tmpQualityFlags: String
          _tmpQualityFlags = _stmt.getText(_columnIndexOfQualityFlags)
          _item =
              RideResearchOverlayWindowEntity(_tmpOverlayId,_tmpWindowStartSeconds,_tmpWindowEndSeconds,_tmpSourceWindowIndex,_tmpActivityClass,_tmpActivityProvenance,_tmpQualityFlags)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts all overlay rows for every ride. COUNT(*) always returns exactly one row, holding 0 for
   * an empty table, so the else branch only covers a step() that finds no row.
   */
  public override suspend fun count(): Long {
    val _sql: String = "SELECT COUNT(*) FROM ride_research_overlays"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          // Column 0 is the only column the COUNT query returns.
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

  /**
   * Counts the window rows stored for one overlay, giving 0 when the overlay has none. The count
   * comes from the rows themselves and not from the overlay's windowCount column, and nothing in
   * this class keeps the two equal.
   */
  public override suspend fun countWindows(overlayId: String): Long {
    val _sql: String = "SELECT COUNT(*) FROM ride_research_overlay_windows WHERE overlayId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds overlayId to the single placeholder.
        _stmt.bindText(_argIndex, overlayId)
        val _result: Long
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

  /**
   * Runs the DELETE in a write transaction and returns how many rows it removed, 0 when no overlay
   * has that overlayId. This statement names only ride_research_overlays.
   */
  public override suspend fun deleteById(overlayId: String): Int {
    val _sql: String = "DELETE FROM ride_research_overlays WHERE overlayId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, overlayId)
        // step() executes the DELETE. It produces no result rows, so its Boolean result is not
        // used.
        _stmt.step()
        // getTotalChangedRows reads SQLite's change count on this same connection. It has to come
        // right after step() inside the block, while the connection is still held, so that it
        // reports this DELETE.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getRequiredConverters returns an empty list because every column maps straight to text,
   * integer or real values, with no type converter in between.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
