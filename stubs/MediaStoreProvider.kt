/*
 * Stand-in for the device's MediaStore images provider (authority "media"; Robolectric has none):
 * an SQLite table of image rows (bucket, GPS columns, date taken, file path), served for
 * MediaStore.Images.Media.EXTERNAL_CONTENT_URI and its /ID rows, with each row's file opened for
 * reading. A test adds photos with ContentResolver.insert, as the device's media scanner would.
 */
package com.lorvetro.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Images.Media
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class MediaStoreProvider : ContentProvider() {
    companion object {
        /** Serves an empty images table from now on. */
        fun install() {
            Robolectric.setupContentProvider(MediaStoreProvider::class.java, Media.EXTERNAL_CONTENT_URI.authority)
        }
    }

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE images (${Media._ID} INTEGER PRIMARY KEY, ${Media.BUCKET_DISPLAY_NAME} TEXT, " +
                "${Media.LATITUDE} REAL, ${Media.LONGITUDE} REAL, ${Media.DATE_TAKEN} INTEGER, ${Media.DATA} TEXT)"
        )
        return true
    }

    /** The row's id, or null for the whole table. */
    private fun idOf(uri: Uri): String? = uri.lastPathSegment?.takeIf { it.all(Char::isDigit) }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val id = idOf(uri) ?: return db.query("images", projection, selection, selectionArgs, null, null, sortOrder)
        return db.query("images", projection, "${Media._ID} = ?", arrayOf(id), null, null, null)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, db.insertOrThrow("images", null, values))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = query(uri, arrayOf(Media.DATA), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
        return ParcelFileDescriptor.open(File(path ?: throw FileNotFoundException(uri.toString())), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String = if (idOf(uri) == null) "vnd.android.cursor.dir/image" else "image/jpeg"

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
