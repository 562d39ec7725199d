package com.lorvetro

import android.content.ContentResolver
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object ExifReader {
    /**
     * Latitude, longitude and DateTimeOriginal (else DateTime) as "yyyy-MM-dd HH:mm:ss" in UTC.
     * Missing values are null or ""; a file that cannot be read gives (null, null, "").
     */
    fun readGpsAndDate(resolver: ContentResolver, uri: Uri): Triple<Double?, Double?, String> = try {
        resolver.openInputStream(uri)?.use { input ->
            val exif = ExifInterface(input)
            val latLon = exif.latLong
            val ms = exif.dateTimeOriginal ?: exif.dateTime
            val dt = if (ms != null) {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(ms)
            } else ""
            Triple(latLon?.get(0), latLon?.get(1), dt)
        } ?: Triple(null, null, "")
    } catch (_: Exception) {
        Triple(null, null, "")
    }
}
