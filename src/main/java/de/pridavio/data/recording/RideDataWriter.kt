/*
 * Buffers sensor and location readings from any caller thread in a bounded channel and writes them
 * to the database in batches from one IO coroutine. Each submit counts the reading, records its
 * rate and queue depth, and then enqueues it under a lock. writeLoop drains the channel, converts
 * readings to entities, and flushes when a batch fills, when no input arrives within the flush
 * interval, or when the channel closes. A rejected submit or a database exception stops further
 * input and reports the failure through onFatalError. stopAndFlush closes input, waits for the
 * loop, and compares received counts with persisted ones.
 */
package de.pridavio.data.recording

import android.util.Log
import de.pridavio.data.local.RoadSurfaceDatabase
import de.pridavio.data.local.toEntity
import de.pridavio.data.local.entity.LocationSampleEntity
import de.pridavio.data.local.entity.SensorSampleEntity
import de.pridavio.location.LocationReading
import de.pridavio.sensor.SensorReading
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class RideDataWriter(
    private val rideId: String,
    private val database: RoadSurfaceDatabase,
    private val onCountsUpdated: (WriterCounts) -> Unit,
    private val onFatalError: (WriterFailure) -> Unit,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val channel = Channel<Event>(CHANNEL_CAPACITY)
    /**
     * Guards the accepting check, the counting and trySend together against the close in
     * stopAndFlush, so no reading can be counted after input is closed.
     */
    private val inputLock = Any()
    private val accepting = AtomicBoolean(true)
    private val fatalSignalled = AtomicBoolean(false)
    private val receivedSensors = AtomicLong()
    private val persistedSensors = AtomicLong()
    private val receivedLocations = AtomicLong()
    private val persistedLocations = AtomicLong()
    /**
     * Raised before trySend and lowered either on a failed send or when the loop receives the
     * event, so it tracks how many events wait in the channel.
     */
    private val queuedEvents = AtomicLong()
    private val maxQueueDepth = AtomicLong()
    private val sensorBatchesWritten = AtomicLong()
    private val locationBatchesWritten = AtomicLong()
    private val largestSensorBatch = AtomicLong()
    private val largestLocationBatch = AtomicLong()
    private val inputRateTracker = InputRateTracker()

    @Volatile
    private var writerFailure: WriterFailure? = null

    /**
     * Launched at construction, so the loop is already draining before the first submit.
     */
    private val writerJob = scope.launch { writeLoop() }

    fun recordSensor(reading: SensorReading) = submit(Event.Sensor(reading), receivedSensors)

    fun recordLocation(reading: LocationReading) = submit(Event.Location(reading), receivedLocations)

    private fun submit(event: Event, receivedCounter: AtomicLong) {
        // The block only builds the failure; signalFatal runs after the lock is released, so the
        // callback never runs while input is blocked.
        val failure = synchronized(inputLock) {
            if (!accepting.get()) {
                return@synchronized WriterFailure(
                    WriterFailureType.WRITER_INPUT_CLOSED,
                    "Writer input is already closed; ride data is incomplete.",
                )
            }
            // Counted before trySend, so a reading rejected by a full buffer still counts as
            // received and never as persisted.
            receivedCounter.incrementAndGet()
            inputRateTracker.record()
            val depth = queuedEvents.incrementAndGet()
            val result = channel.trySend(event)
            if (result.isSuccess) {
                maxQueueDepth.accumulateAndGet(depth, ::maxOf)
                null
            } else {
                queuedEvents.decrementAndGet()
                // After the first rejected send, later submits fail with WRITER_INPUT_CLOSED, but
                // signalFatal reports only the first failure.
                accepting.set(false)
                if (result.isClosed) {
                    WriterFailure(
                        WriterFailureType.WRITER_INPUT_CLOSED,
                        "Writer input channel is closed; ride data is incomplete.",
                    )
                } else {
                    WriterFailure(
                        WriterFailureType.RECORDING_BUFFER_FULL,
                        "Recording buffer reached capacity $CHANNEL_CAPACITY; ride data is incomplete.",
                    )
                }
            }
        }
        failure?.let(::signalFatal)
    }

    suspend fun stopAndFlush(): WriterResult {
        // Closing under the lock means every submit that passed the accepting check has already
        // queued its event, and the loop drains those before it sees the close.
        synchronized(inputLock) {
            accepting.set(false)
            channel.close()
        }
        writerJob.join()
        val counts = currentCounts()
        onCountsUpdated(counts)
        // A fatal failure recorded earlier takes precedence; otherwise counts.isComplete decides
        // whether countMismatchFailure supplies one.
        val failure = writerFailure
            ?: if (counts.isComplete) null else countMismatchFailure(counts)
        return WriterResult(counts, failure, currentDiagnostics(failure))
    }

    fun diagnosticsSnapshot(): WriterDiagnostics = currentDiagnostics(writerFailure)

    private suspend fun writeLoop() {
        val sensorBatch = ArrayList<SensorSampleEntity>(SENSOR_BATCH_SIZE)
        val locationBatch = ArrayList<LocationSampleEntity>(LOCATION_BATCH_SIZE)
        try {
            while (true) {
                // withTimeoutOrNull yields null after 1000 ms without input, and receiveCatching
                // returns a closed result instead of throwing.
                val result = withTimeoutOrNull(FLUSH_INTERVAL_MILLIS) { channel.receiveCatching() }
                // No input within the flush interval: persist whatever is pending.
                if (result == null) {
                    flush(sensorBatch, locationBatch)
                    continue
                }
                // A closed result arrives only after all buffered events are received, so this
                // final flush writes the last partial batches.
                if (result.isClosed) {
                    flush(sensorBatch, locationBatch)
                    break
                }
                queuedEvents.decrementAndGet()
                when (val event = result.getOrThrow()) {
                    is Event.Sensor -> sensorBatch += event.reading.toEntity(rideId)
                    is Event.Location -> locationBatch += event.reading.toEntity(rideId)
                }
                // Either limit flushes both lists; for example, the 250th pending sensor sample
                // also writes any pending location samples.
                if (sensorBatch.size >= SENSOR_BATCH_SIZE || locationBatch.size >= LOCATION_BATCH_SIZE) {
                    flush(sensorBatch, locationBatch)
                }
            }
        } catch (error: Exception) {
            // An insert that throws ends the loop, and samples left in the batches are never
            // persisted. Closing the channel with the error makes later trySend calls report
            // closed.
            val failure = WriterFailure(
                WriterFailureType.DATABASE_WRITE_FAILED,
                "Database writer failed: ${error.message ?: error::class.java.simpleName}",
            )
            accepting.set(false)
            channel.close(error)
            signalFatal(failure)
        }
    }

    /**
     * Persisted counters rise only after insertAll returns. The counts callback fires on every
     * call, including the empty flushes made once per idle second.
     */
    private suspend fun flush(
        sensorBatch: MutableList<SensorSampleEntity>,
        locationBatch: MutableList<LocationSampleEntity>,
    ) {
        if (sensorBatch.isNotEmpty()) {
            val size = sensorBatch.size
            database.sensorSampleDao().insertAll(sensorBatch)
            persistedSensors.addAndGet(size.toLong())
            sensorBatchesWritten.incrementAndGet()
            largestSensorBatch.accumulateAndGet(size.toLong(), ::maxOf)
            sensorBatch.clear()
        }
        if (locationBatch.isNotEmpty()) {
            val size = locationBatch.size
            database.locationSampleDao().insertAll(locationBatch)
            persistedLocations.addAndGet(size.toLong())
            locationBatchesWritten.incrementAndGet()
            largestLocationBatch.accumulateAndGet(size.toLong(), ::maxOf)
            locationBatch.clear()
        }
        onCountsUpdated(currentCounts())
    }

    private fun currentCounts(): WriterCounts = WriterCounts(
        receivedSensorSamples = receivedSensors.get(),
        persistedSensorSamples = persistedSensors.get(),
        receivedLocationSamples = receivedLocations.get(),
        persistedLocationSamples = persistedLocations.get(),
    )

    /**
     * The toInt conversions fit because a batch is flushed as soon as it reaches 250 or 50
     * entries.
     */
    private fun currentDiagnostics(failure: WriterFailure?): WriterDiagnostics = WriterDiagnostics(
        channelCapacity = CHANNEL_CAPACITY,
        currentQueueDepth = queuedEvents.get(),
        maxQueueDepth = maxQueueDepth.get(),
        maxInputRatePerSecond = inputRateTracker.maximumRate(),
        sensorBatchesWritten = sensorBatchesWritten.get(),
        locationBatchesWritten = locationBatchesWritten.get(),
        largestSensorBatch = largestSensorBatch.get().toInt(),
        largestLocationBatch = largestLocationBatch.get().toInt(),
        failureType = failure?.type,
    )

    private fun signalFatal(failure: WriterFailure) {
        // Keeps the first failure. compareAndSet makes sure the log line and onFatalError happen
        // at most once per writer.
        writerFailure = writerFailure ?: failure
        if (fatalSignalled.compareAndSet(false, true)) {
            Log.e(TAG, "${failure.type}: ${failure.message}")
            onFatalError(failure)
        }
    }

    private sealed interface Event {
        data class Sensor(val reading: SensorReading) : Event
        data class Location(val reading: LocationReading) : Event
    }

    companion object {
        private const val TAG = "RideDataWriter"
        /**
         * With the loop stalled, 16,384 slots would hold about 16 seconds of input at 1,000
         * readings per second.
         */
        const val CHANNEL_CAPACITY = 16_384
        const val SENSOR_BATCH_SIZE = 250
        const val LOCATION_BATCH_SIZE = 50
        const val FLUSH_INTERVAL_MILLIS = 1_000L
    }
}
