/*
 * Stores location fixes in a Room table, each row linked to a ride through rideId. Deleting the
 * ride removes its fixes through the cascading foreign key, and the rideId index backs lookups by
 * ride.
 */
package de.pridavio.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One persisted location fix of a ride.
 */
@Entity(
    tableName = "location_samples",
    foreignKeys = [
        ForeignKey(
            entity = RideEntity::class,
            parentColumns = ["id"],
            childColumns = ["rideId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("rideId")],
)
/**
 * The id defaults to 0L so Room assigns a new key on insert. The rideId must match an existing
 * ride row. The nullable fields store a missing reading as null.
 */
data class LocationSampleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val rideId: String,
    val latitude: Double,
    val longitude: Double,
    val speedMetersPerSecond: Float?,
    val speedAccuracyMetersPerSecond: Float?,
    val horizontalAccuracyMeters: Float?,
    val epochTimeMillis: Long,
    val elapsedRealtimeNanos: Long,
    val elapsedRealtimeUncertaintyNanos: Double?,
    val provider: String?,
    val isMock: Boolean,
)
