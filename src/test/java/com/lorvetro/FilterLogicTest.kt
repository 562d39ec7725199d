package com.lorvetro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FilterLogicTest {
    /**
     * Only date and position vary; the session is always "S".
     */
    private fun row(dt: String, lat: Double, lon: Double) = ScanRow("S", dt, lat, lon)

    @Test
    fun keepsOnePhotoPerDayPerLocation() {
        val rows = listOf(
            row("2024-05-01 12:00:00", 48.8570, 2.3520), // later the same day, 150 m away: dropped
            row("2024-05-01 09:00:00", 48.8566, 2.3522),
            row("2024-05-01 15:00:00", 48.9000, 2.3522), // ~4.8 km away: kept
            row("2024-05-02 09:00:00", 48.8566, 2.3522), // same place, next day: kept
            row("2024-05-02 10:00:00", 95.0, 2.0)        // invalid latitude: dropped
        )
        val kept = FilterLogic.filterOnePerDayPerLocation(rows, 1.0)
        assertEquals(listOf("2024-05-01 09:00:00", "2024-05-01 15:00:00", "2024-05-02 09:00:00"), kept.map { it.dateTimeTaken })
        // At 10 km the 4.8 km row joins the morning's location, leaving one row per day.
        assertEquals(2, FilterLogic.filterOnePerDayPerLocation(rows, 10.0).size)
    }

    @Test
    fun splitsTripsAtTheGapAndLeavesUndatedRowsOut() {
        val rows = listOf(
            row("2024-05-01 09:00:00", 1.0, 1.0),
            row("2024-05-07 09:00:00", 1.0, 1.0), // 6 days later: same trip
            row("2024-05-14 09:00:00", 1.0, 1.0), // 7 days later: new trip
            row("no date", 1.0, 1.0)
        )
        val out = FilterLogic.assignTripIds(rows, 7)
        // The undated row gets trip 0 and is sorted first. Dated trips count from 1, and tripCount
        // counts only those, so 2.
        assertEquals(listOf(0, 1, 1, 2), out.map { it.tripId })
        assertEquals("no date", out.first().dateTimeTaken)
        assertEquals(2, FilterLogic.tripCount(out))
        // a gap of 0 or less falls back to 30 days: all dated rows form one trip
        assertEquals(1, FilterLogic.tripCount(FilterLogic.assignTripIds(rows.map { it.copy(tripId = 0) }, 0)))
    }

    @Test
    fun countsLocationClustersInTimeOrder() {
        val rows = listOf(
            row("2024-05-01 09:00:00", 48.8566, 2.3522),
            row("2024-05-01 10:00:00", 48.8600, 2.3522), // ~0.4 km from the first: same cluster
            row("2024-05-02 09:00:00", 51.5074, -0.1278), // London: new cluster
            row("2024-05-03 09:00:00", 48.8566, 2.3522), // back in Paris: new cluster
            row("bad", 10.0, 10.0)                       // no date: not counted
        )
        // 3, not 2: each cluster is compared only with the one before it in time, so returning to
        // Paris counts again.
        assertEquals(3, FilterLogic.countLocationClusters(rows, 1.0))
        assertEquals(0, FilterLogic.countLocationClusters(emptyList(), 1.0))
    }

    @Test
    fun geoUtilsValidatesAndMeasures() {
        // Paris to London, within 1 km of 343.5.
        assertEquals(343.5, GeoUtils.haversineKm(48.8566, 2.3522, 51.5074, -0.1278), 1.0)
        assertEquals(0.0, GeoUtils.haversineKm(10.0, 20.0, 10.0, 20.0), 1e-9)
        // The ±90 and ±180 bounds are inclusive.
        assertTrue(GeoUtils.isValidCoord(-90.0, 180.0))
        assertFalse(GeoUtils.isValidCoord(null, 1.0))
        assertFalse(GeoUtils.isValidCoord(Double.NaN, 1.0))
        assertFalse(GeoUtils.isValidCoord(1.0, 180.5))
    }
}
