package com.lorvetro

import android.content.ContentValues
import android.provider.MediaStore.Images.Media
import com.lorvetro.stubs.MediaStoreProvider
import java.net.ServerSocket
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebsiteApiTest {
    @get:Rule
    val host = AppHost()

    private val app = RuntimeEnvironment.getApplication()

    /** Puts [n] camera photos in the media store, one a day at one place, GPS in MediaStore's columns. */
    private fun cameraPhotos(n: Int) {
        MediaStoreProvider.install()
        val first = Instant.parse("2024-01-01T10:00:00Z").toEpochMilli()
        repeat(n) { day ->
            app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(Media.BUCKET_DISPLAY_NAME, "Camera")
                put(Media.LATITUDE, 48.8566)
                put(Media.LONGITUDE, 2.3522)
                put(Media.DATE_TAKEN, first + day * 86_400_000L)
            })
        }
    }

    /** Scans all photos to the end; returns the run's access code. */
    private fun scanAll(vm: LorveTroViewModel): String {
        vm.setScanAllMode(true)
        vm.startScan()
        return vm.ui.value.accessCode.also { vm.settle() }
    }

    @Test
    fun testConnectionSucceedsAndFailsWhenNothingListens() {
        val vm = startViewModel()
        vm.testConnection()
        vm.settle()
        assertEquals("\u2705 Endpoint connection successful.", vm.ui.value.status)
        assertNull(vm.ui.value.lastError)

        System.setProperty("lorvetro.api.url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api")
        val down = startViewModel()
        down.testConnection()
        down.settle()
        assertEquals("\u274C Endpoint connection failed.", down.ui.value.status)
        assertNotNull(down.ui.value.lastError)
    }

    @Test
    fun runUploadsItsRowsInBatchesOf200AfterOneConnectionTest() {
        cameraPhotos(450)
        val vm = startViewModel()
        val code = scanAll(vm)
        assertEquals(450, host.rows(code).size)
        assertEquals(1, host.requests("GET /api/ping"))
        assertEquals(3, host.requests("POST /api/rows"))
        with(vm.ui.value) {
            assertEquals(listOf(450, 1, 1), listOf(photosScanned, locationsIdentified, tripsIdentified))
            assertEquals(code, history.first().code)
            assertFalse(isRunning)
        }
    }

    @Test
    fun aRefusedBatchEndsTheRunWithItsError() {
        cameraPhotos(3)
        System.setProperty("lorvetro.api.url", refusingApi("quota exceeded"))
        val vm = startViewModel()
        scanAll(vm)
        with(vm.ui.value) {
            assertEquals("quota exceeded", lastError)
            assertEquals("Error.", status)
            assertFalse(isRunning)
            assertTrue(history.isEmpty())
        }
    }

    @Test
    fun deleteRemovesTheRowsAndTheEntryUnlessTheServerRefuses() {
        cameraPhotos(3)
        val vm = startViewModel()
        val code = scanAll(vm)

        System.setProperty("lorvetro.api.url", refusingApi("not allowed"))
        val refused = startViewModel()
        refused.deleteHistoryItem(code)
        refused.settle()
        assertEquals("not allowed", refused.ui.value.lastError)
        assertEquals(code, refused.ui.value.history.single().code)
        assertEquals(3, host.rows(code).size)

        vm.deleteHistoryItem(code.lowercase())
        vm.settle()
        assertTrue(vm.ui.value.history.isEmpty())
        assertTrue(host.rows(code).isEmpty())
        assertTrue(startViewModel().ui.value.history.isEmpty())
    }

    @Test
    fun deleteAllRemovesEveryEntryAndItsRows() {
        cameraPhotos(2)
        val vm = startViewModel()
        val codes = listOf(scanAll(vm), scanAll(vm))
        assertEquals(codes.reversed(), vm.ui.value.history.map { it.code })
        vm.deleteAllHistory()
        vm.settle()
        assertEquals("All history deleted.", vm.ui.value.status)
        assertTrue(codes.all { host.rows(it).isEmpty() })
        assertTrue(startViewModel().ui.value.history.isEmpty())
    }
}
