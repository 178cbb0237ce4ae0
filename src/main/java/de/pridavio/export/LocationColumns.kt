/*
 * Resolves the column positions of location rows in a database cursor at construction, so rows can
 * then be read by index.
 */
package de.pridavio.export

import android.database.Cursor

/**
 * Construction throws IllegalArgumentException if any named column is missing from the cursor's
 * result set.
 */
internal class LocationColumns(cursor: Cursor) {
    /**
     * Each index is valid only for this cursor's column layout.
     */
    val id = cursor.getColumnIndexOrThrow("id")
    val rideId = cursor.getColumnIndexOrThrow("rideId")
    val latitude = cursor.getColumnIndexOrThrow("latitude")
    val longitude = cursor.getColumnIndexOrThrow("longitude")
    val speed = cursor.getColumnIndexOrThrow("speedMetersPerSecond")
    val speedAccuracy = cursor.getColumnIndexOrThrow("speedAccuracyMetersPerSecond")
    val horizontalAccuracy = cursor.getColumnIndexOrThrow("horizontalAccuracyMeters")
    val epochTime = cursor.getColumnIndexOrThrow("epochTimeMillis")
    val elapsedTime = cursor.getColumnIndexOrThrow("elapsedRealtimeNanos")
    val elapsedUncertainty = cursor.getColumnIndexOrThrow("elapsedRealtimeUncertaintyNanos")
    val provider = cursor.getColumnIndexOrThrow("provider")
    val isMock = cursor.getColumnIndexOrThrow("isMock")
}
