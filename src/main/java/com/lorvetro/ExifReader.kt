package com.lorvetro

import android.content.ContentResolver
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object ExifReader {
    /**
     * Latitude, longitude and DateTimeOriginal (else DateTime) as "yyyy-MM-dd HH:mm:ss" in UTC. The
     * EXIF time is read at its offset tag, else in the device's time zone. Missing values are null
     * or ""; a file that cannot be read gives (null, null, "").
     */
    fun readGpsAndDate(resolver: ContentResolver, uri: Uri): Triple<Double?, Double?, String> = try {
        resolver.openInputStream(uri)?.use { input ->
            val exif = ExifInterface(input)
            val latLon = exif.latLong
            // The tag is chosen once so each time keeps its own offset: DateTimeOriginal goes with
            // OffsetTimeOriginal, DateTime with OffsetTime.
            val original = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) != null
            val raw = exif.getAttribute(if (original) ExifInterface.TAG_DATETIME_ORIGINAL else ExifInterface.TAG_DATETIME)
            val offset = exif.getAttribute(if (original) ExifInterface.TAG_OFFSET_TIME_ORIGINAL else ExifInterface.TAG_OFFSET_TIME)
            val parser = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
            // An offset of "+02:00" gives zone "GMT+02:00", so 10:00:00 local is written as
            // 08:00:00 UTC. Without an offset the parser keeps the device zone.
            if (offset != null) parser.timeZone = TimeZone.getTimeZone("GMT$offset")
            // With a ParsePosition, parse returns null on a mismatch instead of throwing, so a
            // malformed date gives "".
            val taken = raw?.let { parser.parse(it, ParsePosition(0)) }
            val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            Triple(latLon?.get(0), latLon?.get(1), taken?.let(utc::format) ?: "")
        } ?: Triple(null, null, "")
    } catch (_: Exception) {
        Triple(null, null, "")
    }
}
