/*
 * Holds one serializable upload record: trip, session, timestamp and coordinates.
 */
package com.lorvetro

import kotlinx.serialization.Serializable

/**
 * Serialized keys match these property names, capitalization included.
 */
@Serializable
data class UploadRow(val TripID: Int, val UserSession: String, val DateTimeTaken: String, val Latitude: Double, val Longitude: Double)
