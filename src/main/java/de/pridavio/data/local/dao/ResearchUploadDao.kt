/*
 * Tracks research upload records through string states, from insertion through scheduling,
 * attempts, pausing and server-reported status. Rows are keyed by id and can also be matched by
 * serverUploadId, sha256 or source. Scheduling reads run oldest first, while the observed list
 * runs newest first.
 */
package de.pridavio.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import de.pridavio.data.local.entity.ResearchUploadEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ResearchUploadDao {
    /**
     * With IGNORE a duplicate key leaves the stored row as is, and Room returns -1 instead of a
     * new row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(upload: ResearchUploadEntity): Long

    /**
     * Each nullable argument passes through COALESCE, so null keeps the stored value and this call
     * cannot clear those columns. attemptCount grows by attemptIncrement, so a row at 2 updated
     * with attemptIncrement = 1 ends at 3. Returns the number of rows changed, which is 0 for an
     * unknown id.
     */
    @Query(
        "\n" +
            "        UPDATE research_uploads\n" +
            "        SET state = :state,\n" +
            "            attemptCount = attemptCount + :attemptIncrement,\n" +
            "            lastAttemptAtEpochMillis = COALESCE(:lastAttemptAt, lastAttemptAtEpochMillis),\n" +
            "            uploadedAtEpochMillis = COALESCE(:uploadedAt, uploadedAtEpochMillis),\n" +
            "            serverUploadId = COALESCE(:serverUploadId, serverUploadId),\n" +
            "            serverStatus = COALESCE(:serverStatus, serverStatus),\n" +
            "            lastErrorCode = COALESCE(:lastErrorCode, lastErrorCode)\n" +
            "        WHERE id = :id\n" +
            "        ",
    )
    suspend fun updateState(
        id: String,
        state: String,
        attemptIncrement: Int = 0,
        lastAttemptAt: Long? = null,
        uploadedAt: Long? = null,
        serverUploadId: String? = null,
        serverStatus: String? = null,
        lastErrorCode: String? = null,
    ): Int

    /**
     * RUNNING is included alongside PENDING and RETRYING, with the oldest generated first.
     */
    @Query(
        "\n" +
            "        SELECT * FROM research_uploads\n" +
            "        WHERE state IN ('PENDING', 'RETRYING', 'RUNNING')\n" +
            "        ORDER BY generatedAtEpochMillis ASC\n" +
            "        ",
    )
    suspend fun findSchedulable(): List<ResearchUploadEntity>

    /**
     * RUNNING rows are left untouched; returns how many rows were paused.
     */
    @Query(
        "\n" +
            "        UPDATE research_uploads\n" +
            "        SET state = 'SERVER_PAUSED'\n" +
            "        WHERE state IN ('PENDING', 'RETRYING')\n" +
            "        ",
    )
    suspend fun pausePending(): Int

    /**
     * Unlike updateState, values are written as given, so a null lastErrorCode clears the stored
     * code. Every row sharing the serverUploadId is updated.
     */
    @Query(
        "\n" +
            "        UPDATE research_uploads\n" +
            "        SET state = :state,\n" +
            "            serverStatus = :serverStatus,\n" +
            "            lastErrorCode = :lastErrorCode\n" +
            "        WHERE serverUploadId = :serverUploadId\n" +
            "        ",
    )
    suspend fun updateServerStatus(
        serverUploadId: String,
        state: String,
        serverStatus: String,
        lastErrorCode: String?,
    ): Int

    @Query("SELECT * FROM research_uploads WHERE id = :id")
    suspend fun findById(id: String): ResearchUploadEntity?

    @Query("SELECT * FROM research_uploads WHERE sha256 = :sha256 ORDER BY generatedAtEpochMillis DESC LIMIT 1")
    suspend fun findBySha256(sha256: String): ResearchUploadEntity?

    @Query(
        "\n" +
            "        SELECT COUNT(*) FROM research_uploads\n" +
            "        WHERE artifactType = :artifactType AND sourceEntityId = :sourceEntityId\n" +
            "        ",
    )
    suspend fun countForSource(
        artifactType: String,
        sourceEntityId: String,
    ): Int

    @Query("SELECT * FROM research_uploads ORDER BY generatedAtEpochMillis DESC")
    fun observeAll(): Flow<List<ResearchUploadEntity>>
}
