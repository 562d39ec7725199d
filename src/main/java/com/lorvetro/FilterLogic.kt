/*
 * Reduces and groups geotagged scan rows by date and position. Rows whose coordinates fail the
 * validity check are dropped or set aside. One pass thins each day's rows so that no two kept rows
 * lie within a distance. Another sets tripId on each row in place, splitting a user's dated rows
 * into trips wherever the gap reaches a day count. tripCount reads those IDs back.
 */
package com.lorvetro

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max

object FilterLogic {
    private val dtFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    private fun parseDt(s: String): LocalDateTime? {
        val t = s.trim()
        // Reads only the first 19 characters, so "2023-05-01 12:00:00.123" parses and trailing
        // text is ignored.
        if (t.length < 19) return null
        return try {
            LocalDateTime.parse(t.substring(0,19), dtFmt)
        } catch (e: Exception) { null }
    }

    fun filterOnePerDayPerLocation(rows: List<ScanRow>, distanceKm: Double): List<ScanRow> {
        val valid = rows.filter { GeoUtils.isValidCoord(it.latitude, it.longitude) }
        // The key is the first 10 characters, and shorter strings share the "UNKNOWN" bucket. Rows
        // are kept in time order within each day.
        val byDay = valid.groupBy { (it.dateTimeTaken.take(10).let { d -> if (d.length==10) d else "UNKNOWN" }) }
        val kept = mutableListOf<ScanRow>()

        for ((_, dayRows) in byDay) {
            val sorted = dayRows.sortedBy { it.dateTimeTaken }
            if (sorted.isEmpty()) continue

            val latMean = sorted.map { it.latitude }.average()
            val kmPerLat = 111.32
            // Longitude degrees shrink with latitude: at a mean of 45° one degree is about 78.7
            // km, so lon 10.0 gives x ≈ 787.1.
            val kmPerLon = 111.32 * cos(Math.toRadians(latMean))

            // Cells are at least distanceKm wide and never zero. With distanceKm 1, that x falls
            // in cell 787.
            val cell = max(distanceKm, 0.001)
            val grid = HashMap<Pair<Int,Int>, MutableList<Int>>() // holds kept indices
            val keptDay = mutableListOf<ScanRow>()

            fun neighbors(cx: Int, cy: Int): Sequence<Pair<Int,Int>> = sequence {
                for (dx in -1..1) for (dy in -1..1) yield(Pair(cx+dx, cy+dy))
            }

            for (row in sorted) {
                val x = row.longitude * kmPerLon
                val y = row.latitude  * kmPerLat
                val cx = floor(x / cell).toInt()
                val cy = floor(y / cell).toInt()

                var ok = true
                // Only kept rows in the same cell and the eight around it are measured, not every
                // kept row of the day.
                for (key in neighbors(cx, cy)) {
                    val inds = grid[key] ?: continue
                    for (i in inds) {
                        val other = keptDay[i]
                        val d = GeoUtils.haversineKm(row.latitude, row.longitude, other.latitude, other.longitude)
                        if (d <= distanceKm) { ok = false; break }
                    }
                    if (!ok) break
                }

                if (ok) {
                    // The list stores the row's future position in keptDay, which is why it is
                    // added before the row is appended.
                    grid.getOrPut(Pair(cx, cy)) { mutableListOf() }.add(keptDay.size)
                    keptDay.add(row)
                }
            }

            kept.addAll(keptDay)
        }

        return kept
    }

    fun assignTripIds(rows: List<ScanRow>, timeGapDays: Int): List<ScanRow> {
        // Zero or negative gaps fall back to 30 days.
        val gap = if (timeGapDays <= 0) 30 else timeGapDays
        val byUser = rows.groupBy { it.userSession }
        val outAll = mutableListOf<ScanRow>()

        for ((_, userRows) in byUser) {
            // Undated rows sort after dated ones, so the loop meets every dated row first.
            val items = userRows.map { Pair(parseDt(it.dateTimeTaken), it) }
                .sortedWith(compareBy<Pair<LocalDateTime?, ScanRow>> { it.first == null }
                    .thenBy { it.first ?: LocalDateTime.MAX })

            var tripId = 0
            var current = 0
            var lastDt: LocalDateTime? = null

            for ((dt, row) in items) {
                // These rows get trip 0 but don't end the current trip.
                if (dt == null || !GeoUtils.isValidCoord(row.latitude, row.longitude)) {
                    row.tripId = 0
                    continue
                }
                if (current == 0) {
                    tripId += 1
                    current = tripId
                } else {
                    // Counts whole days, truncated: 29 days 23 hours gives 29, which does not
                    // reach a 30-day gap. lastDt is set whenever current is non-zero.
                    val delta = ChronoUnit.DAYS.between(lastDt, dt)
                    if (delta >= gap) {
                        tripId += 1
                        current = tripId
                    }
                }
                row.tripId = current
                lastDt = dt
            }

            // Trip 0 rows come first in each user's output.
            val sorted = items.sortedWith(
                compareBy<Pair<LocalDateTime?, ScanRow>> { it.second.tripId }
                    .thenBy { it.first == null }
                    .thenBy { it.first ?: LocalDateTime.MAX }
            )
            outAll.addAll(sorted.map { it.second })
        }

        return outAll
    }

    fun countLocationClusters(rows: List<ScanRow>, distanceKm: Double): Int {
        val pts = rows.mapNotNull {
            val dt = parseDt(it.dateTimeTaken) ?: return@mapNotNull null
            if (!GeoUtils.isValidCoord(it.latitude, it.longitude)) return@mapNotNull null
            Triple(dt, it.latitude, it.longitude)
        }.sortedBy { it.first }

        if (pts.isEmpty()) return 0

        var clusters = 1
        var cLat = pts[0].second
        var cLon = pts[0].third

        for (i in 1 until pts.size) {
            val (_, lat, lon) = pts[i]
            val d = GeoUtils.haversineKm(cLat, cLon, lat, lon)
            // Each point is compared with the first point of the current cluster, not with the
            // previous point. A return to an earlier place counts as a new cluster.
            if (d >= distanceKm) {
                clusters += 1
                cLat = lat
                cLon = lon
            }
        }
        return clusters
    }

    /**
     * Counts distinct positive IDs, so it depends on assignTripIds having run first.
     */
    fun tripCount(rows: List<ScanRow>): Int = rows.map { it.tripId }.filter { it > 0 }.toSet().size
}
