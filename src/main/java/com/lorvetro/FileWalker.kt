/*
 * Lists image files under a document tree the user picked through the Storage Access Framework and
 * keeps read access to that tree. listImages walks the tree depth-first, enters subfolders only
 * when asked and keeps files whose extension is in the set; takePersistablePermission asks the
 * content resolver to keep read access across restarts.
 */
package com.lorvetro

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

object FileWalker {
    private val supportedExts = setOf(
        "jpg","jpeg","png","tif","tiff","webp","bmp","gif","heic","heif","avif",
        "dng","arw","cr2","cr3","nef","orf","rw2","raf"
    )

    data class ImageDoc(val uri: Uri, val displayName: String)

    fun listImages(ctx: Context, treeUri: Uri, includeSubfolders: Boolean): List<ImageDoc> {
        val root = DocumentFile.fromTreeUri(ctx, treeUri) ?: return emptyList()
        val out = mutableListOf<ImageDoc>()
        fun walk(df: DocumentFile) {
            for (c in df.listFiles()) {
                if (c.isDirectory) {
                    if (includeSubfolders) walk(c)
                } else if (c.isFile) {
                    val name = c.name ?: continue
                    // "IMG_1.JPG" gives "jpg"; a name with no dot gives an empty extension, which
                    // is never in the set.
                    val ext = name.substringAfterLast('.', "").lowercase()
                    if (ext in supportedExts) out.add(ImageDoc(c.uri, name))
                }
            }
        }
        walk(root)
        return out
    }

    fun takePersistablePermission(ctx: Context, treeUri: Uri) {
        // Any failure is swallowed, so callers can't tell whether the grant was kept.
        try {
            val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            ctx.contentResolver.takePersistableUriPermission(treeUri, flags)
        } catch (_: Exception) { }
    }
}
