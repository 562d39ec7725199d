/*
 * Holds one scan's session, timestamp and coordinates; tripId defaults to zero and stays mutable.
 */
package com.lorvetro

data class ScanRow(
    val userSession: String,
    val dateTimeTaken: String,
    val latitude: Double,
    val longitude: Double,
    var tripId: Int = 0
)
