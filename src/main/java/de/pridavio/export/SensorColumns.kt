/*
 * Resolves each sensor column's index in a cursor once, so row reads can use stored positions
 * instead of name lookups.
 */
package de.pridavio.export

import android.database.Cursor

/**
 * Construction throws IllegalArgumentException if any named column is missing from the cursor.
 */
internal class SensorColumns(cursor: Cursor) {
    val id = cursor.getColumnIndexOrThrow("id")
    val rideId = cursor.getColumnIndexOrThrow("rideId")
    val sensorType = cursor.getColumnIndexOrThrow("sensorType")
    val timestamp = cursor.getColumnIndexOrThrow("eventTimestampNanos")
    val valueCount = cursor.getColumnIndexOrThrow("valueCount")
    val value0 = cursor.getColumnIndexOrThrow("value0")
    val value1 = cursor.getColumnIndexOrThrow("value1")
    val value2 = cursor.getColumnIndexOrThrow("value2")
    val value3 = cursor.getColumnIndexOrThrow("value3")
    val value4 = cursor.getColumnIndexOrThrow("value4")
    val accuracy = cursor.getColumnIndexOrThrow("accuracy")
}
