/*
 * Builds the row inserted when a ride starts recording. Its status is the literal RECORDING, the
 * end times and stopReason start as null, and captureSchemaVersion comes from RoadSurfaceDatabase,
 * so each new ride carries the current capture layout.
 */
package de.pridavio.data.local

import de.pridavio.data.local.entity.RideEntity
import de.pridavio.profile.RecordingContext

/**
 * Every mounting and vehicle field is copied unchanged from the context, including the motorcycle
 * fields that sit beside the vehicle ones.
 */
fun createRecordingRide(
    id: String,
    startedAtEpochMillis: Long,
    startedElapsedRealtimeNanos: Long,
    appVersion: String,
    context: RecordingContext,
): RideEntity =
    RideEntity(
        id = id,
        startedAtEpochMillis = startedAtEpochMillis,
        startedElapsedRealtimeNanos = startedElapsedRealtimeNanos,
        endedAtEpochMillis = null,
        endedElapsedRealtimeNanos = null,
        status = "RECORDING",
        stopReason = null,
        appVersion = appVersion,
        captureSchemaVersion = RoadSurfaceDatabase.CAPTURE_SCHEMA_VERSION,
        deviceModel = context.deviceModel,
        motorcycleManufacturer = context.motorcycleManufacturer,
        motorcycleModel = context.motorcycleModel,
        mountingType = context.mountingType,
        mountPosition = context.mountPosition,
        vibrationDamper = context.vibrationDamper,
        vehicleType = context.vehicleType,
        vehicleManufacturer = context.vehicleManufacturer,
        vehicleModel = context.vehicleModel,
    )
