/*
 * Holds one immutable record describing a sensor's identity and capabilities, linked to a ride
 * through rideId.
 */
package de.pridavio.data.local.entity

/**
 * Being a data class, records with equal fields compare equal and hash alike.
 */
data class RideSensorMetadataEntity(
    val rideId: String,
    val sensorType: Int,
    val name: String,
    val vendor: String,
    val version: Int,
    val resolution: Float,
    val maximumRange: Float,
    val minimumDelayMicroseconds: Int,
    val maximumDelayMicroseconds: Int,
    val reportingMode: Int,
    val fifoReservedEventCount: Int,
    val fifoMaximumEventCount: Int,
    val wakeUpSensor: Boolean,
)
