/*
 * Runs whole scans through LorveTroViewModel on real JPEG files and reads back what the host
 * rule's API server holds under each access code. Each scan is started and awaited through settle.
 * The tests then compare the summary counts and the uploaded fields, and after a fresh ViewModel,
 * the restored settings and history.
 */
package com.lorvetro

import android.content.ContentValues
import android.os.Looper
import android.provider.MediaStore.Images.Media
import androidx.exifinterface.media.ExifInterface
import com.lorvetro.stubs.FolderDocumentsProvider
import com.lorvetro.stubs.MediaStoreProvider
import java.awt.image.BufferedImage
import java.io.File
import java.time.Instant
import javax.imageio.ImageIO
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @get:Rule
    val host = AppHost()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * All fixtures live here, and FolderDocumentsProvider is installed on this same directory, so
     * tree and document URIs resolve to these files.
     */
    private val storage = File(app.filesDir, "storage")

    /** A small JPEG with EXIF GPS (none where lat is null) and DateTimeOriginal at UTC+2. */
    private fun photo(path: String, lat: Double?, lon: Double?, taken: String) = File(storage, path).also { file ->
        file.parentFile!!.mkdirs()
        // ImageIO writes a plain 8 by 8 JPEG, and ExifInterface then adds the tags to that file in
        // place.
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file)
        ExifInterface(file).apply {
            if (lat != null && lon != null) setLatLong(lat, lon)
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, taken)
            // The +02:00 offset makes the app convert to UTC, so every uploaded time is two hours
            // earlier than the tag.
            setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, "+02:00")
            saveAttributes()
        }
    }

    @Before
    fun photos() {
        FolderDocumentsProvider.install(storage)
        photo("Trip/a.jpg", 48.8566, 2.3522, "2024:05:01 10:00:00")
        photo("Trip/b.jpg", 48.8580, 2.3522, "2024:05:01 12:00:00") // 156 m from a.jpg, the same day
        photo("Trip/c.jpg", null, null, "2024:05:02 10:00:00")
        photo("Trip/later/d.jpg", 51.5074, -0.1278, "2024:05:20 09:00:00")
        // A non-image file in the same folder checks that only images are counted.
        File(storage, "Trip/notes.txt").writeText("not a photo")
        File(storage, "Empty").mkdirs()
    }

    /** Runs a scan to its end; returns its access code. */
    private fun scan(vm: LorveTroViewModel) = vm.run { startScan(); ui.value.accessCode.also { settle() } }

    /**
     * Packs scanned, locations and trips into one list for compact asserts.
     */
    private fun LorveTroViewModel.summary() = ui.value.run { listOf(photosScanned, locationsIdentified, tripsIdentified) }

    /**
     * Reads one field of each uploaded row as text, in the server's order.
     */
    private fun uploaded(code: String, field: String) = host.rows(code).map { it.jsonObject[field]!!.jsonPrimitive.content }

    @Test
    fun folderScanUsesTheSettingsAndIsRestoredAtTheNextStart() {
        val vm = startViewModel()
        vm.onFolderPicked(FolderDocumentsProvider.treeUri("Trip"))
        vm.setDistanceMeters(100)
        vm.setTripGapDays(30)
        var code = scan(vm)
        assertTrue(code.matches(Regex("[A-Z]{10}")))
        // Subfolders are on by default, so a, b, c and d make 4 scanned. At 100 m, b (156 m from
        // a) counts as its own location and c has no GPS, which gives 3 locations. The 19-day gap
        // to d is under 30 days, so there is 1 trip.
        assertEquals(listOf(4, 3, 1), vm.summary())
        // Each time is the tag minus two hours; for example, 10:00 at +02:00 uploads as 08:00.
        assertEquals(listOf("2024-05-01 08:00:00", "2024-05-01 10:00:00", "2024-05-20 07:00:00"), uploaded(code, "DateTimeTaken"))
        assertEquals(listOf("1", "1", "1"), uploaded(code, "TripID"))

        vm.setIncludeSubfolders(false)
        vm.setDistanceMeters(1000)
        vm.setTripGapDays(3)
        code = scan(vm)
        // Without subfolders d drops out, so a, b and c are scanned. At 1000 m, b falls within a
        // on the same day, which leaves one location and one trip.
        assertEquals(listOf(3, 1, 1), vm.summary())
        assertEquals(listOf("48.8566"), uploaded(code, "Latitude"))

        // A new ViewModel reads the settings and history back. The newer run comes first, with
        // 1000 m stored as 1.0 km.
        with(startViewModel().ui.value) {
            assertEquals("Trip", pickedFolderLabel)
            assertEquals(listOf(false, 1000, 3), listOf(includeSubfolders, distanceMeters, tripGapDays))
            assertEquals(code, history.first().code)
            assertEquals(HistoryItem(code, 1.0, 3, 1, 1, history.first().createdAt), history.first())
            assertEquals(2, history.size)
        }
    }

    @Test
    fun pickedPhotosAreScannedAndSplitIntoTripsAtTheGap() {
        val vm = startViewModel()
        vm.onPhotosPicked(listOf("Trip/a.jpg", "Trip/c.jpg", "Trip/later/d.jpg").map(FolderDocumentsProvider::documentUri))
        assertEquals("3 photos selected", vm.ui.value.pickedFolderLabel)
        val code = scan(vm)
        assertEquals(listOf(3, 2, 2), vm.summary())
        // With the default 7-day gap, May 1 and May 20 fall into separate trips. c has no GPS, so
        // only two rows are uploaded.
        assertEquals(listOf("1", "2"), uploaded(code, "TripID"))
    }

    @Test
    fun scanAllReadsMediaStoreFirstThenExifAndFallsBackToAllPhotos() {
        MediaStoreProvider.install()
        fun add(bucket: String, file: File, lat: Double? = null, lon: Double? = null, taken: String? = null) =
            app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(Media.BUCKET_DISPLAY_NAME, bucket)
                put(Media.DATA, file.path)
                if (lat != null) put(Media.LATITUDE, lat)
                if (lon != null) put(Media.LONGITUDE, lon)
                if (taken != null) put(Media.DATE_TAKEN, Instant.parse(taken).toEpochMilli())
            })
        // the columns say New York though the file's EXIF says Paris: MediaStore comes first
        add("Camera", File(storage, "Trip/a.jpg"), 40.7128, -74.006, "2024-06-01T12:00:00Z")
        add("DCIM", File(storage, "Trip/later/d.jpg")) // no GPS columns: EXIF says London
        // Rows in the Download bucket are left out of scan-all, so only a and d are scanned.
        add("Download", File(storage, "Trip/b.jpg"), 35.68, 139.69, "2024-06-02T12:00:00Z")
        val vm = startViewModel()
        vm.setScanAllMode(true)
        assertEquals("Device Camera Photos", vm.ui.value.pickedFolderLabel)
        val code = scan(vm)
        assertEquals(2, vm.ui.value.photosScanned)
        // The pairs are compared as a set because row order is not asserted. a keeps its column
        // values, while d gets its EXIF time and London latitude.
        assertEquals(setOf("2024-06-01 12:00:00" to "40.7128", "2024-05-20 07:00:00" to "51.5074"), uploaded(code, "DateTimeTaken").zip(uploaded(code, "Latitude")).toSet())

        // A fresh MediaStore holds only a Download row, so scan-all falls back to all photos and
        // gives one of each.
        MediaStoreProvider.install()
        add("Download", File(storage, "Trip/b.jpg"), 35.68, 139.69, "2024-06-02T12:00:00Z")
        scan(vm)
        assertEquals(listOf(1, 1, 1), vm.summary())
    }

    @Test
    fun runStopsWithoutASourceWithoutImagesAndOnCancel() {
        val vm = startViewModel()
        vm.startScan()
        // With no source, startScan sets the error at once, without a coroutine to wait for.
        assertEquals("Please select photos or a folder first.", vm.ui.value.lastError)

        vm.onFolderPicked(FolderDocumentsProvider.treeUri("Empty"))
        scan(vm)
        assertEquals("No images found.", vm.ui.value.status)
        assertEquals("Could not find any images to scan.", vm.ui.value.lastError)

        vm.onFolderPicked(FolderDocumentsProvider.treeUri("Trip"))
        vm.settle()
        vm.startScan()
        // the scan has listed the photos once it waits for the main thread to show its progress
        while (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(1)
        vm.cancel()
        vm.settle()
        with(vm.ui.value) {
            assertEquals("Cancelled.", status)
            assertEquals(false, isRunning)
            assertTrue(history.isEmpty())
            // Cancelling leaves no history entry and no uploaded rows under the code the run held.
            assertTrue(host.rows(accessCode).isEmpty())
        }
    }
}
