// Stand-in for Google Play services location (com.google.android.gms:play-services-location), which
// can't run here: only the members de.pridavio.location.FusedLocationDataSource calls. The fused
// client is backed by android.location.LocationManager's GPS provider, so fixes given to that
// provider (under Robolectric, ShadowLocationManager.simulateLocation) reach the callback.
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(val minUpdateIntervalMillis: Long) {
    // The GPS provider has one accuracy, so the priority is taken as given.
    class Builder(@Suppress("UNUSED_PARAMETER") priority: Int, intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis

        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }

        // The GPS provider delivers each fix at once and always waits for none, so both are taken as given.
        fun setMaxUpdateDelayMillis(millis: Long) = this

        fun setWaitForAccurateLocation(wait: Boolean) = this

        fun build() = LocationRequest(minUpdateIntervalMillis)
    }
}

class LocationResult(val locations: List<Location>)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) = Unit
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext)
}

class FusedLocationProviderClient internal constructor(private val context: Context) {
    private val locationManager = context.getSystemService(LocationManager::class.java)
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /** Throws SecurityException at once without a location permission; other failures go to the task. */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) throw SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission.")
        removeLocationUpdates(callback)
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult(listOf(location))) }
        return try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.minUpdateIntervalMillis, 0f, listener, looper)
            listeners[callback] = listener
            Task(null, looper)
        } catch (exception: IllegalArgumentException) {
            Task(exception, looper)
        }
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let(locationManager::removeUpdates)
    }
}
