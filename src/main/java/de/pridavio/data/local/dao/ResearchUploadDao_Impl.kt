/*
 * Stores and reads upload records in the `research_uploads` SQLite table through Room,
 * implementing `ResearchUploadDao`. Each suspending method gets a connection from
 * `performSuspending`, prepares one statement, binds its parameters by 1-based position, steps it,
 * and closes it in a `finally` block. Rows are turned into `ResearchUploadEntity` by looking up
 * each column by name. Writes run in a transaction and return a row id or a count of changed rows,
 * while reads run read-only. `observeAll` instead returns a Flow that reruns its query whenever
 * the table is invalidated, so every write made here leads to a fresh list. The `state` column
 * holds plain strings: `pausePending` moves active rows to `PAUSED`, which `findSchedulable` then
 * returns together with three waiting states.
 */
package de.pridavio.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import de.pridavio.data.local.entity.ResearchUploadEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Takes the database the whole DAO works on. Every method routes through this one instance, so all
 * statements share its connection pool and its table-invalidation tracking.
 */
@Suppress("ktlint:standard:class-signature", "ktlint:standard:annotation", "ktlint:standard:max-line-length")
internal class ResearchUploadDao_Impl(
    __db: RoomDatabase,
) : ResearchUploadDao {
    /**
     * Kept for every call. Reads and writes get their connection from it, and `observeAll`
     * registers its table name with it.
     */
    private val __db: RoomDatabase

    /**
     * Built once in `init` and reused for every insert, so the SQL text and the binding order are
     * defined in one place.
     */
    private val __insertAdapterOfResearchUploadEntity: EntityInsertAdapter<ResearchUploadEntity>

    init {
        // The constructor parameter and the field share a name, so `this.` is needed to assign the
        // field rather than the parameter.
        this.__db = __db
        this.__insertAdapterOfResearchUploadEntity =
            object : EntityInsertAdapter<ResearchUploadEntity>() {
                // `OR IGNORE` makes SQLite skip the row without an error when it breaks a
                // uniqueness or primary-key constraint, and the existing row stays as it was. The
                // fifteen placeholders are numbered 1 to 15 in the order the columns are listed,
                // and `bind` must keep exactly that order.
                override fun createQuery(): String = "INSERT OR IGNORE INTO `research_uploads` (`localUploadId`,`artifactType`,`sourceEntityId`,`artifactSha256`,`artifactPath`,`artifactSizeBytes`,`sourceFingerprint`,`state`,`attemptCount`,`createdAt`,`lastAttemptAt`,`uploadedAt`,`serverUploadId`,`serverStatus`,`lastErrorCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

                // Fills every placeholder for one entity. Non-null fields are bound directly. Each
                // nullable field is copied into a local first and then bound as either SQL NULL or
                // its value.
                override fun bind(
                    statement: SQLiteStatement,
                    entity: ResearchUploadEntity,
                ) {
                    // Text columns bind with `bindText` and numeric columns with `bindLong`.
                    // Indexes start at 1, not 0, per the SQLite statement API.
                    statement.bindText(1, entity.localUploadId)
                    statement.bindText(2, entity.artifactType)
                    statement.bindText(3, entity.sourceEntityId)
                    statement.bindText(4, entity.artifactSha256)
                    statement.bindText(5, entity.artifactPath)
                    statement.bindLong(6, entity.artifactSizeBytes)
                    // The field is read into a local once so the null check and the bind see the
                    // same value.
                    val _tmpSourceFingerprint: String? = entity.sourceFingerprint
                    if (_tmpSourceFingerprint == null) {
                        // A null fingerprint is stored as SQL NULL, not as empty text. `findById`
                        // and the other readers turn NULL back into null through `isNull`.
                        statement.bindNull(7)
                    } else {
                        statement.bindText(7, _tmpSourceFingerprint)
                    }
                    // The state goes in as the raw string. The queries below compare it against
                    // fixed literals such as `'QUEUED'`, so the spelling must match exactly.
                    statement.bindText(8, entity.state)
                    // The Int is widened to Long for SQLite, and readers narrow it back with
                    // `toInt()`.
                    statement.bindLong(9, entity.attemptCount.toLong())
                    statement.bindLong(10, entity.createdAt)
                    // The last five columns are nullable and follow the same pattern: NULL when
                    // the field is null, otherwise the value.
                    val _tmpLastAttemptAt: Long? = entity.lastAttemptAt
                    if (_tmpLastAttemptAt == null) {
                        statement.bindNull(11)
                    } else {
                        statement.bindLong(11, _tmpLastAttemptAt)
                    }
                    val _tmpUploadedAt: Long? = entity.uploadedAt
                    if (_tmpUploadedAt == null) {
                        statement.bindNull(12)
                    } else {
                        statement.bindLong(12, _tmpUploadedAt)
                    }
                    val _tmpServerUploadId: String? = entity.serverUploadId
                    if (_tmpServerUploadId == null) {
                        statement.bindNull(13)
                    } else {
                        statement.bindText(13, _tmpServerUploadId)
                    }
                    val _tmpServerStatus: String? = entity.serverStatus
                    if (_tmpServerStatus == null) {
                        statement.bindNull(14)
                    } else {
                        statement.bindText(14, _tmpServerStatus)
                    }
                    val _tmpLastErrorCode: String? = entity.lastErrorCode
                    if (_tmpLastErrorCode == null) {
                        statement.bindNull(15)
                    } else {
                        statement.bindText(15, _tmpLastErrorCode)
                    }
                }
            }
    }

    /**
     * Runs the insert with `isReadOnly = false` and `inTransaction = true`. `insertAndReturnId`
     * prepares, binds and steps the insert, then returns the new row id. If `OR IGNORE` skipped
     * the row because it conflicted, the result is -1 rather than an exception, so callers can
     * tell a fresh insert from a duplicate by the sign.
     */
    override suspend fun insertIfAbsent(upload: ResearchUploadEntity): Long =
        performSuspending(__db, false, true) { _connection ->
            __insertAdapterOfResearchUploadEntity.insertAndReturnId(_connection, upload)
        }

    /**
     * Returns the first row whose `localUploadId` equals `id`, or null when none matches. It is a
     * read-only call outside a transaction.
     */
    override suspend fun findById(id: String): ResearchUploadEntity? {
        // `SELECT *` returns every column, which is why each column's index is looked up by name
        // below instead of assumed from its position.
        val _sql: String = "SELECT * FROM research_uploads WHERE localUploadId=?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The `try`/`finally` closes the statement even when binding, a column lookup or a row
            // read throws.
            try {
                _stmt.bindText(1, id)
                // Each lookup throws if the result set lacks the named column, so a table whose
                // columns differ from these fifteen names fails here. An unexpected shape never
                // reaches the entity.
                val _columnIndexOfLocalUploadId: Int = getColumnIndexOrThrow(_stmt, "localUploadId")
                val _columnIndexOfArtifactType: Int = getColumnIndexOrThrow(_stmt, "artifactType")
                val _columnIndexOfSourceEntityId: Int = getColumnIndexOrThrow(_stmt, "sourceEntityId")
                val _columnIndexOfArtifactSha256: Int = getColumnIndexOrThrow(_stmt, "artifactSha256")
                val _columnIndexOfArtifactPath: Int = getColumnIndexOrThrow(_stmt, "artifactPath")
                val _columnIndexOfArtifactSizeBytes: Int = getColumnIndexOrThrow(_stmt, "artifactSizeBytes")
                val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
                val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
                val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
                val _columnIndexOfUploadedAt: Int = getColumnIndexOrThrow(_stmt, "uploadedAt")
                val _columnIndexOfServerUploadId: Int = getColumnIndexOrThrow(_stmt, "serverUploadId")
                val _columnIndexOfServerStatus: Int = getColumnIndexOrThrow(_stmt, "serverStatus")
                val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
                // Declared without a value so that each branch below assigns it exactly once.
                val _result: ResearchUploadEntity?
                if (_stmt.step()) {
                    val _tmpLocalUploadId: String
                    // Non-null text columns are read without a NULL check. The entity fields they
                    // fill are non-null.
                    _tmpLocalUploadId = _stmt.getText(_columnIndexOfLocalUploadId)
                    val _tmpArtifactType: String
                    _tmpArtifactType = _stmt.getText(_columnIndexOfArtifactType)
                    val _tmpSourceEntityId: String
                    _tmpSourceEntityId = _stmt.getText(_columnIndexOfSourceEntityId)
                    val _tmpArtifactSha256: String
                    _tmpArtifactSha256 = _stmt.getText(_columnIndexOfArtifactSha256)
                    val _tmpArtifactPath: String
                    _tmpArtifactPath = _stmt.getText(_columnIndexOfArtifactPath)
                    val _tmpArtifactSizeBytes: Long
                    _tmpArtifactSizeBytes = _stmt.getLong(_columnIndexOfArtifactSizeBytes)
                    val _tmpSourceFingerprint: String?
                    if (_stmt.isNull(_columnIndexOfSourceFingerprint)) {
                        _tmpSourceFingerprint = null
                    } else {
                        _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
                    }
                    val _tmpState: String
                    _tmpState = _stmt.getText(_columnIndexOfState)
                    val _tmpAttemptCount: Int
                    // The stored Long is narrowed to Int. Values outside the Int range would wrap
                    // rather than fail.
                    _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpLastAttemptAt: Long?
                    if (_stmt.isNull(_columnIndexOfLastAttemptAt)) {
                        _tmpLastAttemptAt = null
                    } else {
                        _tmpLastAttemptAt = _stmt.getLong(_columnIndexOfLastAttemptAt)
                    }
                    val _tmpUploadedAt: Long?
                    if (_stmt.isNull(_columnIndexOfUploadedAt)) {
                        _tmpUploadedAt = null
                    } else {
                        _tmpUploadedAt = _stmt.getLong(_columnIndexOfUploadedAt)
                    }
                    val _tmpServerUploadId: String?
                    if (_stmt.isNull(_columnIndexOfServerUploadId)) {
                        _tmpServerUploadId = null
                    } else {
                        _tmpServerUploadId = _stmt.getText(_columnIndexOfServerUploadId)
                    }
                    val _tmpServerStatus: String?
                    if (_stmt.isNull(_columnIndexOfServerStatus)) {
                        _tmpServerStatus = null
                    } else {
                        _tmpServerStatus = _stmt.getText(_columnIndexOfServerStatus)
                    }
                    val _tmpLastErrorCode: String?
                    if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
                        _tmpLastErrorCode = null
                    } else {
                        _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
                    }
                    // The fields are passed by name, so their order here does not have to match
                    // the column order.
                    _result =
                        ResearchUploadEntity(
                            localUploadId = _tmpLocalUploadId,
                            artifactType = _tmpArtifactType,
                            sourceEntityId = _tmpSourceEntityId,
                            artifactSha256 = _tmpArtifactSha256,
                            artifactPath = _tmpArtifactPath,
                            artifactSizeBytes = _tmpArtifactSizeBytes,
                            sourceFingerprint = _tmpSourceFingerprint,
                            state = _tmpState,
                            attemptCount = _tmpAttemptCount,
                            createdAt = _tmpCreatedAt,
                            lastAttemptAt = _tmpLastAttemptAt,
                            uploadedAt = _tmpUploadedAt,
                            serverUploadId = _tmpServerUploadId,
                            serverStatus = _tmpServerStatus,
                            lastErrorCode = _tmpLastErrorCode,
                        )
                } else {
                    // No row matched the id.
                    _result = null
                }
                _result
            } finally {
                // Closing releases the prepared statement, and the connection goes back to Room
                // once the block returns.
                _stmt.close()
            }
        }
    }

    /**
     * Same read path as `findById`, but it matches on `artifactSha256`. Without an ORDER BY, if
     * several rows share a hash, which of them is returned is up to SQLite.
     */
    override suspend fun findBySha256(sha256: String): ResearchUploadEntity? {
        val _sql: String = "SELECT * FROM research_uploads WHERE artifactSha256=?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // The hash is compared as exact text, so any difference in case or formatting
                // between the stored value and `sha256` means no match.
                _stmt.bindText(1, sha256)
                val _columnIndexOfLocalUploadId: Int = getColumnIndexOrThrow(_stmt, "localUploadId")
                val _columnIndexOfArtifactType: Int = getColumnIndexOrThrow(_stmt, "artifactType")
                val _columnIndexOfSourceEntityId: Int = getColumnIndexOrThrow(_stmt, "sourceEntityId")
                val _columnIndexOfArtifactSha256: Int = getColumnIndexOrThrow(_stmt, "artifactSha256")
                val _columnIndexOfArtifactPath: Int = getColumnIndexOrThrow(_stmt, "artifactPath")
                val _columnIndexOfArtifactSizeBytes: Int = getColumnIndexOrThrow(_stmt, "artifactSizeBytes")
                val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
                val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
                val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
                val _columnIndexOfUploadedAt: Int = getColumnIndexOrThrow(_stmt, "uploadedAt")
                val _columnIndexOfServerUploadId: Int = getColumnIndexOrThrow(_stmt, "serverUploadId")
                val _columnIndexOfServerStatus: Int = getColumnIndexOrThrow(_stmt, "serverStatus")
                val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
                // The result is a single row mapped to an entity, or null when the hash is
                // unknown.
                val _result: ResearchUploadEntity?
                if (_stmt.step()) {
                    val _tmpLocalUploadId: String
                    _tmpLocalUploadId = _stmt.getText(_columnIndexOfLocalUploadId)
                    val _tmpArtifactType: String
                    _tmpArtifactType = _stmt.getText(_columnIndexOfArtifactType)
                    val _tmpSourceEntityId: String
                    _tmpSourceEntityId = _stmt.getText(_columnIndexOfSourceEntityId)
                    val _tmpArtifactSha256: String
                    _tmpArtifactSha256 = _stmt.getText(_columnIndexOfArtifactSha256)
                    val _tmpArtifactPath: String
                    _tmpArtifactPath = _stmt.getText(_columnIndexOfArtifactPath)
                    val _tmpArtifactSizeBytes: Long
                    _tmpArtifactSizeBytes = _stmt.getLong(_columnIndexOfArtifactSizeBytes)
                    val _tmpSourceFingerprint: String?
                    if (_stmt.isNull(_columnIndexOfSourceFingerprint)) {
                        _tmpSourceFingerprint = null
                    } else {
                        _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
                    }
                    val _tmpState: String
                    _tmpState = _stmt.getText(_columnIndexOfState)
                    val _tmpAttemptCount: Int
                    // Narrowed from Long to Int the same way as in `findById`.
                    _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpLastAttemptAt: Long?
                    if (_stmt.isNull(_columnIndexOfLastAttemptAt)) {
                        _tmpLastAttemptAt = null
                    } else {
                        _tmpLastAttemptAt = _stmt.getLong(_columnIndexOfLastAttemptAt)
                    }
                    val _tmpUploadedAt: Long?
                    if (_stmt.isNull(_columnIndexOfUploadedAt)) {
                        _tmpUploadedAt = null
                    } else {
                        _tmpUploadedAt = _stmt.getLong(_columnIndexOfUploadedAt)
                    }
                    val _tmpServerUploadId: String?
                    if (_stmt.isNull(_columnIndexOfServerUploadId)) {
                        _tmpServerUploadId = null
                    } else {
                        _tmpServerUploadId = _stmt.getText(_columnIndexOfServerUploadId)
                    }
                    val _tmpServerStatus: String?
                    if (_stmt.isNull(_columnIndexOfServerStatus)) {
                        _tmpServerStatus = null
                    } else {
                        _tmpServerStatus = _stmt.getText(_columnIndexOfServerStatus)
                    }
                    val _tmpLastErrorCode: String?
                    if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
                        _tmpLastErrorCode = null
                    } else {
                        _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
                    }
                    _result =
                        ResearchUploadEntity(
                            localUploadId = _tmpLocalUploadId,
                            artifactType = _tmpArtifactType,
                            sourceEntityId = _tmpSourceEntityId,
                            artifactSha256 = _tmpArtifactSha256,
                            artifactPath = _tmpArtifactPath,
                            artifactSizeBytes = _tmpArtifactSizeBytes,
                            sourceFingerprint = _tmpSourceFingerprint,
                            state = _tmpState,
                            attemptCount = _tmpAttemptCount,
                            createdAt = _tmpCreatedAt,
                            lastAttemptAt = _tmpLastAttemptAt,
                            uploadedAt = _tmpUploadedAt,
                            serverUploadId = _tmpServerUploadId,
                            serverStatus = _tmpServerStatus,
                            lastErrorCode = _tmpLastErrorCode,
                        )
                } else {
                    // No stored upload has this hash.
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * It is not suspending: `createFlow` defers the query until the Flow is collected, then reruns
     * it each time `research_uploads` is invalidated by a write. Each emission is the whole table
     * as a fresh list, newest `createdAt` first.
     */
    override fun observeAll(): Flow<List<ResearchUploadEntity>> {
        // Rows with equal `createdAt` have no defined relative order, because the sort uses only
        // that column.
        val _sql: String = "SELECT * FROM research_uploads ORDER BY createdAt DESC"
        // The `false` runs each query without a transaction. The array names the tables whose
        // changes trigger a rerun, so writes to other tables emit nothing new.
        return createFlow(__db, false, arrayOf("research_uploads")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Column indexes are resolved once per run of the query, before the loop, and
                // reused for every row.
                val _columnIndexOfLocalUploadId: Int = getColumnIndexOrThrow(_stmt, "localUploadId")
                val _columnIndexOfArtifactType: Int = getColumnIndexOrThrow(_stmt, "artifactType")
                val _columnIndexOfSourceEntityId: Int = getColumnIndexOrThrow(_stmt, "sourceEntityId")
                val _columnIndexOfArtifactSha256: Int = getColumnIndexOrThrow(_stmt, "artifactSha256")
                val _columnIndexOfArtifactPath: Int = getColumnIndexOrThrow(_stmt, "artifactPath")
                val _columnIndexOfArtifactSizeBytes: Int = getColumnIndexOrThrow(_stmt, "artifactSizeBytes")
                val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
                val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
                val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
                val _columnIndexOfUploadedAt: Int = getColumnIndexOrThrow(_stmt, "uploadedAt")
                val _columnIndexOfServerUploadId: Int = getColumnIndexOrThrow(_stmt, "serverUploadId")
                val _columnIndexOfServerStatus: Int = getColumnIndexOrThrow(_stmt, "serverStatus")
                val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
                // Starts empty, so an empty table emits an empty list rather than null.
                val _result: MutableList<ResearchUploadEntity> = mutableListOf()
                // Steps until SQLite reports no more rows, adding one entity per row in the sorted
                // order.
                while (_stmt.step()) {
                    val _item: ResearchUploadEntity
                    val _tmpLocalUploadId: String
                    _tmpLocalUploadId = _stmt.getText(_columnIndexOfLocalUploadId)
                    val _tmpArtifactType: String
                    _tmpArtifactType = _stmt.getText(_columnIndexOfArtifactType)
                    val _tmpSourceEntityId: String
                    _tmpSourceEntityId = _stmt.getText(_columnIndexOfSourceEntityId)
                    val _tmpArtifactSha256: String
                    _tmpArtifactSha256 = _stmt.getText(_columnIndexOfArtifactSha256)
                    val _tmpArtifactPath: String
                    _tmpArtifactPath = _stmt.getText(_columnIndexOfArtifactPath)
                    val _tmpArtifactSizeBytes: Long
                    _tmpArtifactSizeBytes = _stmt.getLong(_columnIndexOfArtifactSizeBytes)
                    val _tmpSourceFingerprint: String?
                    if (_stmt.isNull(_columnIndexOfSourceFingerprint)) {
                        _tmpSourceFingerprint = null
                    } else {
                        _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
                    }
                    val _tmpState: String
                    _tmpState = _stmt.getText(_columnIndexOfState)
                    val _tmpAttemptCount: Int
                    // Narrowed from Long to Int, as in the single-row readers.
                    _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpLastAttemptAt: Long?
                    if (_stmt.isNull(_columnIndexOfLastAttemptAt)) {
                        _tmpLastAttemptAt = null
                    } else {
                        _tmpLastAttemptAt = _stmt.getLong(_columnIndexOfLastAttemptAt)
                    }
                    val _tmpUploadedAt: Long?
                    if (_stmt.isNull(_columnIndexOfUploadedAt)) {
                        _tmpUploadedAt = null
                    } else {
                        _tmpUploadedAt = _stmt.getLong(_columnIndexOfUploadedAt)
                    }
                    val _tmpServerUploadId: String?
                    if (_stmt.isNull(_columnIndexOfServerUploadId)) {
                        _tmpServerUploadId = null
                    } else {
                        _tmpServerUploadId = _stmt.getText(_columnIndexOfServerUploadId)
                    }
                    val _tmpServerStatus: String?
                    if (_stmt.isNull(_columnIndexOfServerStatus)) {
                        _tmpServerStatus = null
                    } else {
                        _tmpServerStatus = _stmt.getText(_columnIndexOfServerStatus)
                    }
                    val _tmpLastErrorCode: String?
                    if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
                        _tmpLastErrorCode = null
                    } else {
                        _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
                    }
                    _item =
                        ResearchUploadEntity(
                            localUploadId = _tmpLocalUploadId,
                            artifactType = _tmpArtifactType,
                            sourceEntityId = _tmpSourceEntityId,
                            artifactSha256 = _tmpArtifactSha256,
                            artifactPath = _tmpArtifactPath,
                            artifactSizeBytes = _tmpArtifactSizeBytes,
                            sourceFingerprint = _tmpSourceFingerprint,
                            state = _tmpState,
                            attemptCount = _tmpAttemptCount,
                            createdAt = _tmpCreatedAt,
                            lastAttemptAt = _tmpLastAttemptAt,
                            uploadedAt = _tmpUploadedAt,
                            serverUploadId = _tmpServerUploadId,
                            serverStatus = _tmpServerStatus,
                            lastErrorCode = _tmpLastErrorCode,
                        )
                    // Rows are appended, so the list keeps the query's newest-first order.
                    _result.add(_item)
                }
                // This list is the value of the current emission.
                _result
            } finally {
                // Closed after each run. The next invalidation prepares the statement again.
                _stmt.close()
            }
        }
    }

    /**
     * Returns every upload whose state marks it as waiting to be picked up. Rows in
     * `INITIALIZING`, `UPLOADING` or `COMPLETING`, and in any other state, are left out. It is a
     * one-shot read-only query rather than a Flow.
     */
    override suspend fun findSchedulable(): List<ResearchUploadEntity> {
        // The four states are fixed literals compared with the stored text. A state spelled
        // differently is never selected. No ORDER BY is given, so callers cannot rely on row
        // order.
        val _sql: String =
            "SELECT * FROM research_uploads WHERE state IN ('PAUSED','QUEUED','WAITING_FOR_NETWORK','RETRY_PENDING')"
        // Read-only and outside a transaction, like the other one-shot readers.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Each name lookup throws if `SELECT *` does not return that column.
                val _columnIndexOfLocalUploadId: Int = getColumnIndexOrThrow(_stmt, "localUploadId")
                val _columnIndexOfArtifactType: Int = getColumnIndexOrThrow(_stmt, "artifactType")
                val _columnIndexOfSourceEntityId: Int = getColumnIndexOrThrow(_stmt, "sourceEntityId")
                val _columnIndexOfArtifactSha256: Int = getColumnIndexOrThrow(_stmt, "artifactSha256")
                val _columnIndexOfArtifactPath: Int = getColumnIndexOrThrow(_stmt, "artifactPath")
                val _columnIndexOfArtifactSizeBytes: Int = getColumnIndexOrThrow(_stmt, "artifactSizeBytes")
                val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
                val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
                val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
                val _columnIndexOfUploadedAt: Int = getColumnIndexOrThrow(_stmt, "uploadedAt")
                val _columnIndexOfServerUploadId: Int = getColumnIndexOrThrow(_stmt, "serverUploadId")
                val _columnIndexOfServerStatus: Int = getColumnIndexOrThrow(_stmt, "serverStatus")
                val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
                // Stays empty when nothing is schedulable, so the result is never null.
                val _result: MutableList<ResearchUploadEntity> = mutableListOf()
                // One entity is built per matching row.
                while (_stmt.step()) {
                    val _item: ResearchUploadEntity
                    val _tmpLocalUploadId: String
                    _tmpLocalUploadId = _stmt.getText(_columnIndexOfLocalUploadId)
                    val _tmpArtifactType: String
                    _tmpArtifactType = _stmt.getText(_columnIndexOfArtifactType)
                    val _tmpSourceEntityId: String
                    _tmpSourceEntityId = _stmt.getText(_columnIndexOfSourceEntityId)
                    val _tmpArtifactSha256: String
                    _tmpArtifactSha256 = _stmt.getText(_columnIndexOfArtifactSha256)
                    val _tmpArtifactPath: String
                    _tmpArtifactPath = _stmt.getText(_columnIndexOfArtifactPath)
                    val _tmpArtifactSizeBytes: Long
                    _tmpArtifactSizeBytes = _stmt.getLong(_columnIndexOfArtifactSizeBytes)
                    val _tmpSourceFingerprint: String?
                    if (_stmt.isNull(_columnIndexOfSourceFingerprint)) {
                        _tmpSourceFingerprint = null
                    } else {
                        _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
                    }
                    val _tmpState: String
                    _tmpState = _stmt.getText(_columnIndexOfState)
                    val _tmpAttemptCount: Int
                    // Narrowed from Long to Int, as elsewhere.
                    _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpLastAttemptAt: Long?
                    if (_stmt.isNull(_columnIndexOfLastAttemptAt)) {
                        _tmpLastAttemptAt = null
                    } else {
                        _tmpLastAttemptAt = _stmt.getLong(_columnIndexOfLastAttemptAt)
                    }
                    val _tmpUploadedAt: Long?
                    if (_stmt.isNull(_columnIndexOfUploadedAt)) {
                        _tmpUploadedAt = null
                    } else {
                        _tmpUploadedAt = _stmt.getLong(_columnIndexOfUploadedAt)
                    }
                    val _tmpServerUploadId: String?
                    if (_stmt.isNull(_columnIndexOfServerUploadId)) {
                        _tmpServerUploadId = null
                    } else {
                        _tmpServerUploadId = _stmt.getText(_columnIndexOfServerUploadId)
                    }
                    val _tmpServerStatus: String?
                    if (_stmt.isNull(_columnIndexOfServerStatus)) {
                        _tmpServerStatus = null
                    } else {
                        _tmpServerStatus = _stmt.getText(_columnIndexOfServerStatus)
                    }
                    val _tmpLastErrorCode: String?
                    if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
                        _tmpLastErrorCode = null
                    } else {
                        _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
                    }
                    _item =
                        ResearchUploadEntity(
                            localUploadId = _tmpLocalUploadId,
                            artifactType = _tmpArtifactType,
                            sourceEntityId = _tmpSourceEntityId,
                            artifactSha256 = _tmpArtifactSha256,
                            artifactPath = _tmpArtifactPath,
                            artifactSizeBytes = _tmpArtifactSizeBytes,
                            sourceFingerprint = _tmpSourceFingerprint,
                            state = _tmpState,
                            attemptCount = _tmpAttemptCount,
                            createdAt = _tmpCreatedAt,
                            lastAttemptAt = _tmpLastAttemptAt,
                            uploadedAt = _tmpUploadedAt,
                            serverUploadId = _tmpServerUploadId,
                            serverStatus = _tmpServerStatus,
                            lastErrorCode = _tmpLastErrorCode,
                        )
                    _result.add(_item)
                }
                // Holds every schedulable row found by this single read.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts the uploads recorded for one source of one artifact type. Both values must match
     * exactly.
     */
    override suspend fun countForSource(
        artifactType: String,
        sourceEntityId: String,
    ): Int {
        // `COUNT(*)` returns exactly one row even when nothing matches, and its value is then 0.
        val _sql: String = "SELECT COUNT(*) FROM research_uploads WHERE artifactType=? AND sourceEntityId=?"
        // Read-only and outside a transaction.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Placeholder 1 is `artifactType` and placeholder 2 is `sourceEntityId`, in the
                // order they appear in the WHERE clause.
                _stmt.bindText(1, artifactType)
                _stmt.bindText(2, sourceEntityId)
                val _result: Int
                // The count sits in column 0 of the single result row and is narrowed from Long to
                // Int.
                if (_stmt.step()) {
                    _result = _stmt.getLong(0).toInt()
                } else {
                    // Reached only if the statement yields no row at all. The caller then gets 0,
                    // the same as a count with no matches.
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Rewrites one upload's progress fields and returns how many rows changed. The result is 0
     * when no row has `localUploadId = id`. Nullable arguments behave in two ways:
     * `lastAttemptAt`, `uploadedAt` and `lastErrorCode` are always written, so null clears them,
     * while null `serverUploadId` or `serverStatus` keeps the stored value.
     */
    override suspend fun updateState(
        id: String,
        state: String,
        attemptIncrement: Int,
        lastAttemptAt: Long?,
        uploadedAt: Long?,
        serverUploadId: String?,
        serverStatus: String?,
        lastErrorCode: String?,
    ): Int {
        // `attemptCount=attemptCount+?` adds rather than replaces. A stored count of 2 with
        // `attemptIncrement = 1` becomes 3, and passing 0 leaves it unchanged. `COALESCE(?, col)`
        // picks the bound value unless it is NULL, in which case the column keeps its current
        // value. The surrounding newlines and spaces do not change the SQL.
        val _sql: String =
            "\n" +
                "        UPDATE research_uploads SET state=?, attemptCount=attemptCount+?,\n" +
                "            lastAttemptAt=?, uploadedAt=?, serverUploadId=COALESCE(?, serverUploadId),\n" +
                "            serverStatus=COALESCE(?, serverStatus), lastErrorCode=?\n" +
                "        WHERE localUploadId=?\n" +
                "        "
        // A write, so it runs with `isReadOnly = false` inside a transaction. `observeAll`
        // collectors are notified after the change.
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Bind positions follow the placeholders from left to right: state, increment,
                // lastAttemptAt, uploadedAt, serverUploadId, serverStatus, lastErrorCode, and
                // finally the id in the WHERE clause.
                _stmt.bindText(1, state)
                // A negative increment is bound like any other number and would lower the count.
                _stmt.bindLong(2, attemptIncrement.toLong())
                // A null here is written as NULL and wipes any earlier attempt time.
                if (lastAttemptAt == null) {
                    _stmt.bindNull(3)
                } else {
                    _stmt.bindLong(3, lastAttemptAt)
                }
                // A null here also overwrites: it clears a previously stored upload time.
                if (uploadedAt == null) {
                    _stmt.bindNull(4)
                } else {
                    _stmt.bindLong(4, uploadedAt)
                }
                // A null binds NULL, which `COALESCE` turns into the existing `serverUploadId`. A
                // value replaces the stored one.
                if (serverUploadId == null) {
                    _stmt.bindNull(5)
                } else {
                    _stmt.bindText(5, serverUploadId)
                }
                // Same rule as `serverUploadId`: null keeps the current server status.
                if (serverStatus == null) {
                    _stmt.bindNull(6)
                } else {
                    _stmt.bindText(6, serverStatus)
                }
                // Not wrapped in `COALESCE`, so passing null clears the stored error code. A
                // successful update can reset an old error this way.
                if (lastErrorCode == null) {
                    _stmt.bindNull(7)
                } else {
                    _stmt.bindText(7, lastErrorCode)
                }
                // The id goes last because the WHERE placeholder comes after every SET
                // placeholder.
                _stmt.bindText(8, id)
                // An UPDATE yields no rows, so one step runs it to completion and its result is
                // not needed.
                _stmt.step()
                // Reads SQLite's count of rows changed by the statement just run on this
                // connection. It has to come after the step and before any other statement on the
                // connection.
                getTotalChangedRows(_connection)
            } finally {
                // Closed even if binding or stepping throws, and a throw also aborts the
                // surrounding transaction.
                _stmt.close()
            }
        }
    }

    /**
     * Moves every upload in an active or waiting state to `PAUSED` in one statement and returns
     * how many rows moved. Rows already `PAUSED`, and rows in states not listed, are untouched.
     * Since `findSchedulable` includes `PAUSED`, paused rows become candidates again there.
     */
    override suspend fun pausePending(): Int {
        // Six states are listed. Rows mid-transfer (`INITIALIZING`, `UPLOADING`, `COMPLETING`) are
        // paused along with queued ones. Only `state` changes, so attempt counts, timestamps and
        // server fields keep their values.
        val _sql: String =
            "UPDATE research_uploads SET state='PAUSED' WHERE state IN ('QUEUED','WAITING_FOR_NETWORK','INITIALIZING','UPLOADING','COMPLETING','RETRY_PENDING')"
        // A write in a transaction, with no parameters to bind.
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // One step runs the whole UPDATE, however many rows match.
                _stmt.step()
                // The count of rows just paused. It is 0 when none were in a listed state.
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Applies a status reported by the server to the rows carrying that server id, and returns how
     * many changed. `state` and `serverStatus` are always overwritten, and a null `lastErrorCode`
     * clears the stored code.
     */
    override suspend fun updateServerStatus(
        serverUploadId: String,
        state: String,
        serverStatus: String,
        lastErrorCode: String?,
    ): Int {
        // The match is on `serverUploadId`, not on the local id. Rows whose `serverUploadId` is
        // NULL never match, because `= ?` with NULL is not true in SQL. If several rows carry the
        // same server id, all of them are updated.
        val _sql: String = "UPDATE research_uploads SET state=?, serverStatus=?, lastErrorCode=? WHERE serverUploadId=?"
        // A write in a transaction, so `observeAll` re-emits after it.
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Placeholders 1 to 3 are the SET values in order, and 4 is the WHERE key.
                _stmt.bindText(1, state)
                _stmt.bindText(2, serverStatus)
                // Written directly rather than through `COALESCE`, so null removes any earlier
                // error code.
                if (lastErrorCode == null) {
                    _stmt.bindNull(3)
                } else {
                    _stmt.bindText(3, lastErrorCode)
                }
                // The server id is bound last, matching the WHERE placeholder.
                _stmt.bindText(4, serverUploadId)
                // A single step executes the UPDATE.
                _stmt.step()
                // Returns 0 when no stored upload has this server id.
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    companion object {
        /**
         * Empty because every column maps to a String or Long that binds and reads directly, so no
         * type converters are needed.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
