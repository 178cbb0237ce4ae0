/*
 * Streams high-accuracy fixes from the Play Services fused location client to a single consumer.
 * start stores the consumer and registers the shared callback on the main looper, and the callback
 * converts each location in a result batch to a LocationReading. stop removes the callback and
 * clears the consumer. While isUpdating is set, start does nothing, so a second consumer is
 * ignored until stop runs.
 */
package de.pridavio.location

import android.content.Context
import android.location.Location
import android.os.Build
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

class FusedLocationDataSource(
    context: Context,
) {
    private val client = LocationServices.getFusedLocationProviderClient(context)
    private var isUpdating = false
    private var readingConsumer: ((LocationReading) -> Unit)? = null

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.locations.forEach { location ->
                readingConsumer?.invoke(location.toReading())
            }
        }
    }

    fun start(
        onReading: (LocationReading) -> Unit,
        onError: (String) -> Unit,
    ): Boolean {
        if (isUpdating) {
            return true
        }

        readingConsumer = onReading
        // A true result only means the request was submitted; a later asynchronous failure resets
        // state and reports through onError instead.
        return try {
            client.requestLocationUpdates(
                LOCATION_REQUEST,
                callback,
                Looper.getMainLooper(),
            ).addOnFailureListener { exception ->
                isUpdating = false
                readingConsumer = null
                onError(exception.message ?: "Location updates could not be started.")
            }
            isUpdating = true
            true
        } catch (exception: SecurityException) {
            readingConsumer = null
            onError("Location permission is missing.")
            false
        }
    }

    /**
     * Removal is only requested while running; otherwise this just clears the consumer.
     */
    fun stop() {
        if (isUpdating) {
            client.removeLocationUpdates(callback)
        }
        isUpdating = false
        readingConsumer = null
    }

    /**
     * Values the fix did not report become null rather than zero; elapsed-realtime uncertainty
     * needs API 29, and below API 31 the deprecated mock flag is read.
     */
    private fun Location.toReading(): LocationReading = LocationReading(
        latitude = latitude,
        longitude = longitude,
        speedMetersPerSecond = if (hasSpeed()) speed else null,
        speedAccuracyMetersPerSecond = if (hasSpeedAccuracy()) speedAccuracyMetersPerSecond else null,
        horizontalAccuracyMeters = if (hasAccuracy()) accuracy else null,
        epochTimeMillis = time,
        elapsedRealtimeNanos = elapsedRealtimeNanos,
        elapsedRealtimeUncertaintyNanos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasElapsedRealtimeUncertaintyNanos()) {
            elapsedRealtimeUncertaintyNanos
        } else {
            null
        },
        provider = provider,
        isMock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) isMock else @Suppress("DEPRECATION") isFromMockProvider,
    )

    companion object {
        const val UPDATE_INTERVAL_MILLIS = 1_000L
        const val MIN_UPDATE_INTERVAL_MILLIS = 500L

        // Asks for a fix about every 1000 ms, accepts one as often as every 500 ms, and with a
        // zero max delay fixes are not batched.
        private val LOCATION_REQUEST: LocationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            UPDATE_INTERVAL_MILLIS,
        ).setMinUpdateIntervalMillis(MIN_UPDATE_INTERVAL_MILLIS)
            .setMaxUpdateDelayMillis(0L)
            .setWaitForAccurateLocation(false)
            .build()
    }
}
