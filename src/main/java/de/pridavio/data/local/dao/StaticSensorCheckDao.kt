package de.pridavio.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import de.pridavio.data.local.entity.StaticSensorCheckEntity
import de.pridavio.data.local.entity.StaticSensorCheckMetricEntity
import de.pridavio.data.local.entity.StaticSensorCheckSensorResultEntity
import kotlinx.coroutines.flow.Flow

/** Room persistence for static sensor checks, including all result rows. */
@Dao
interface StaticSensorCheckDao {
    /**
     * Newest first. Room re-emits the whole list whenever the table changes.
     */
    @Query("SELECT * FROM static_sensor_checks ORDER BY epochTimeMillis DESC")
    fun observeChecks(): Flow<List<StaticSensorCheckEntity>>

    /**
     * Emits null while no row has this id.
     */
    @Query("SELECT * FROM static_sensor_checks WHERE id = :id")
    fun observeCheck(id: String): Flow<StaticSensorCheckEntity?>

    @Query("SELECT * FROM static_sensor_checks WHERE id = :id")
    suspend fun findCheck(id: String): StaticSensorCheckEntity?

    @Query("SELECT id FROM static_sensor_checks ORDER BY epochTimeMillis ASC")
    suspend fun findAllIds(): List<String>

    @Query("SELECT COUNT(*) FROM static_sensor_checks")
    suspend fun count(): Long

    @Query("SELECT * FROM static_sensor_check_sensors WHERE checkId = :id ORDER BY sensorType ASC")
    fun observeSensorResults(id: String): Flow<List<StaticSensorCheckSensorResultEntity>>

    @Query("SELECT * FROM static_sensor_check_metrics WHERE checkId = :id ORDER BY sensorType ASC, metric ASC")
    fun observeMetrics(id: String): Flow<List<StaticSensorCheckMetricEntity>>

    /** Load the sensor-result rows for one check, sorted by sensor type. */
    @Query("SELECT * FROM static_sensor_check_sensors WHERE checkId = :id ORDER BY sensorType ASC")
    suspend fun findSensorResults(id: String): List<StaticSensorCheckSensorResultEntity>

    /** Load all metric rows for one check, sorted by sensor type then metric. */
    @Query("SELECT * FROM static_sensor_check_metrics WHERE checkId = :id ORDER BY sensorType ASC, metric ASC")
    suspend fun findMetrics(id: String): List<StaticSensorCheckMetricEntity>

    /**
     * REPLACE overwrites a stored check with the same primary key instead of failing, so saving
     * the same check again updates it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCheck(row: StaticSensorCheckEntity)

    /**
     * REPLACE only swaps rows with matching keys. Rows from an earlier save that are missing from
     * the new list stay in the table.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSensorResults(rows: List<StaticSensorCheckSensorResultEntity>)

    /** Persist the metric rows of one check. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMetrics(rows: List<StaticSensorCheckMetricEntity>)

    /** Write the header row and all child rows as one transaction, so a result is stored whole or not at all. */
    @Transaction
    suspend fun insertComplete(
        check: StaticSensorCheckEntity,
        results: List<StaticSensorCheckSensorResultEntity>,
        metrics: List<StaticSensorCheckMetricEntity>,
    ) {
        // The header row goes first. If any insert throws, the transaction rolls back and none of
        // the three writes remain.
        insertCheck(check)
        insertSensorResults(results)
        insertMetrics(metrics)
    }
}
