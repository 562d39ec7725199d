package com.lorvetro

import kotlinx.serialization.Serializable

/**
 * One finished run, kept in the stored history JSON; property names are the stored keys.
 */
@Serializable
data class HistoryItem(
    val code: String,
    val distanceKm: Double,
    val photosScanned: Int,
    val locationsIdentified: Int,
    val tripsIdentified: Int,
    val createdAt: String
)
