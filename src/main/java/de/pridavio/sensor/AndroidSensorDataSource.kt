/*
 * Bridges the platform sensor service to this package's reading model by resolving each
 * MotionSensor once to the device's default sensor, which feeds both inventories and registration.
 * start stores the consumer and registers this listener for every resolved sensor. onSensorChanged
 * then turns each event into a SensorReading. The consumer, the registration flag and the
 * per-sensor timestamps are shared state that stop resets.
 */
package de.pridavio.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock

class AndroidSensorDataSource(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(SensorManager::class.java)
    /**
     * Kept in MotionSensor.entries order; a value is null when the device lacks that sensor, and
     * each use below treats null as absent.
     */
    private val sensors = MotionSensor.entries.associateWith { sensorManager.getDefaultSensor(it.androidType) }
    /**
     * Last event timestamp per sensor, used only for intervalNanos; it is cleared on start and
     * stop so a new session never measures across the gap.
     */
    private val previousTimestamps = mutableMapOf<MotionSensor, Long>()
    private var isRegistered = false
    private var readingConsumer: ((SensorReading) -> Unit)? = null

    /**
     * Has one entry per MotionSensor, and missing ones have isAvailable false and no name.
     */
    val inventory: List<SensorAvailability> =
        MotionSensor.entries.map { sensor ->
            val deviceSensor = sensors[sensor]
            SensorAvailability(sensor, deviceSensor != null, deviceSensor?.name)
        }

    /**
     * Unlike inventory, this drops absent sensors, so it can be shorter or empty.
     */
    val hardwareInventory: List<SensorHardwareMetadata> =
        sensors.mapNotNull { (sensor, deviceSensor) ->
            deviceSensor?.let {
                SensorHardwareMetadata(
                    sensorType = sensor.androidType,
                    name = it.name ?: "UNKNOWN",
                    vendor = it.vendor ?: "UNKNOWN",
                    version = it.version,
                    resolution = it.resolution,
                    maximumRange = it.maximumRange,
                    minimumDelayMicroseconds = it.minDelay,
                    maximumDelayMicroseconds = it.maxDelay,
                    reportingMode = it.reportingMode,
                    fifoReservedEventCount = it.fifoReservedEventCount,
                    fifoMaximumEventCount = it.fifoMaxEventCount,
                    wakeUpSensor = it.isWakeUpSensor,
                )
            }
        }

    fun start(
        onRegistration: (SensorRegistrationResult) -> Unit = {},
        onReading: (SensorReading) -> Unit,
    ): Boolean {
        // A repeated start keeps the first consumer, and this onReading is ignored.
        if (isRegistered) return true
        readingConsumer = onReading
        previousTimestamps.clear()
        // Started as long as at least one available sensor could be registered.
        val registered = sensors.mapNotNull { (sensor, deviceSensor) ->
            deviceSensor?.let {
                val requestedAt = SystemClock.elapsedRealtimeNanos()
                val registered = sensorManager.registerListener(
                    this,
                    it,
                    SAMPLING_PERIOD_US,
                    MAX_REPORT_LATENCY_US,
                )
                onRegistration(
                    SensorRegistrationResult(
                        sensor,
                        requestedAt,
                        registered,
                    ),
                )
                registered
            }
        }.any { it }
        isRegistered = registered
        if (!isRegistered) readingConsumer = null
        return isRegistered
    }

    fun stop() {
        if (isRegistered) sensorManager.unregisterListener(this)
        isRegistered = false
        readingConsumer = null
        previousTimestamps.clear()
    }

    override fun onSensorChanged(event: SensorEvent) {
        val sensor = MotionSensor.entries.firstOrNull { it.androidType == event.sensor.type } ?: return
        // put returns the prior timestamp, so a sensor's first event has a null interval; events
        // at 1_000_000 then 21_000_000 ns give 20_000_000.
        val previous = previousTimestamps.put(sensor, event.timestamp)
        readingConsumer?.invoke(
            SensorReading(
                sensor = sensor,
                values = event.values.toList(),
                eventTimestampNanos = event.timestamp,
                intervalNanos = previous?.let { event.timestamp - it },
                accuracy = event.accuracy,
            )
        )
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    companion object {
        const val SAMPLING_PERIOD_US = 20_000
        /**
         * Zero latency asks for events without batching delay.
         */
        private const val MAX_REPORT_LATENCY_US = 0
    }
}
