/*
 * Validates coordinates and measures haversine great-circle distance on a sphere of mean radius
 * 6371.0088 km; every result is in kilometres.
 */
package com.lorvetro

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object GeoUtils {
    private const val EARTH_RADIUS_KM = 6371.0088

    /**
     * Both coordinates must be present, finite and inside ±90 latitude and ±180 longitude.
     */
    fun isValidCoord(lat: Double?, lon: Double?): Boolean =
        lat != null && lon != null && lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0

    /**
     * Great-circle distance in kilometres.
     */
    fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        // coerceAtMost stops rounding from pushing a past 1, where sqrt and then asin would give
        // NaN. Paris to London comes out near 343.5 km.
        return 2 * EARTH_RADIUS_KM * asin(sqrt(a.coerceAtMost(1.0)))
    }
}
