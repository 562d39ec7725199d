/*
 * Scans photos for GPS coordinates and capture dates, groups them into trips with FilterLogic,
 * uploads the rows in batches through ApiClient and keeps a history of each run. Settings and
 * history are loaded from SettingsStore at construction and written back on each change. All
 * user-visible state goes out through the single ui StateFlow. A scan reads from one of three
 * sources, chosen by the latest picker call or by setScanAllMode, runs on a background dispatcher
 * and switches to Main for each progress step. Deleting history asks the server first and changes
 * local storage only after it succeeds.
 */
package com.lorvetro

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Holds an application context, which is used for content queries, persistable permissions and the
 * settings store.
 */
class LorveTroViewModel(
    private val appCtx: Context,
) : ViewModel() {

    companion object {
        /**
         * create ignores modelClass and always builds a LorveTroViewModel, which is why the
         * unchecked cast is suppressed. It passes ctx.applicationContext so the ViewModel never
         * keeps the caller's context.
         */
        fun factory(ctx: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                LorveTroViewModel(ctx.applicationContext) as T
        }
    }

    private val store = SettingsStore(appCtx)
    private val api = ApiClient()
    /**
     * With ignoreUnknownKeys, stored history JSON that has fields HistoryItem lacks still decodes
     * instead of throwing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Kept internal rather than private so code elsewhere in the module can write it. ui is the
     * read-only view of the same flow.
     */
    internal val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui

    /**
     * A non-null value makes startScan return at once. cancel clears it.
     */
    internal var scanJob: Job? = null

    /**
     * Only one of treeUri and photoUris is set at a time, because each picker callback clears the
     * other. scanAllMode, when true, takes precedence over both in startScan.
     */
    private var treeUri: Uri? = null
    private var photoUris: List<Uri>? = null
    private var scanAllMode: Boolean = false   // scan all photos on device

    /**
     * Until this coroutine finishes, ui shows the UiState defaults. A later store write from a
     * setter may race with this load.
     */
    init {
        viewModelScope.launch {
            val s = store.load()
            treeUri = s.treeUri?.let(Uri::parse)
            val hist = try {
                json.decodeFromString(ListSerializer(HistoryItem.serializer()), s.historyJson)
            } catch (_: Throwable) {
                // Corrupt or unreadable history JSON yields an empty history instead of failing
                // construction.
                emptyList()
            }
            _ui.value = _ui.value.copy(
                pickedFolderLabel = s.treeLabel,
                includeSubfolders = s.includeSubfolders,
                distanceMeters = s.distanceMeters,
                tripGapDays = s.tripGapDays,
                history = hist
            )
        }
    }

    fun onFolderPicked(uri: Uri?) {
        if (uri == null) return
        // The persistable permission is taken before the URI is stored, so the saved tree URI can
        // still be read after the app restarts.
        FileWalker.takePersistablePermission(appCtx, uri)
        treeUri = uri
        photoUris = null
        scanAllMode = false
        // lastPathSegment can be null, in which case the fixed label is shown and saved.
        val label = uri.lastPathSegment ?: "Selected folder"
        // The store write runs in the background, while the UI label changes at once.
        viewModelScope.launch { store.setTree(uri.toString(), label) }
        _ui.value = _ui.value.copy(pickedFolderLabel = label, lastError = null)
    }

    fun onPhotosPicked(uris: List<Uri>?) {
        if (uris.isNullOrEmpty()) return
        // Picked photo URIs are kept only in memory and are not written to the store, unlike a
        // picked folder.
        photoUris = uris
        treeUri = null
        scanAllMode = false
        val label = "${uris.size} photos selected"
        _ui.value = _ui.value.copy(pickedFolderLabel = label, lastError = null)
    }

    // Scan all photos on device
    fun setScanAllMode(enabled: Boolean) {
        // Disabling leaves pickedFolderLabel as it was. The previous tree or photo selection is
        // still held and is used again.
        scanAllMode = enabled
        if (enabled) {
            val label = "Device Camera Photos"
            _ui.value = _ui.value.copy(pickedFolderLabel = label)
        }
    }

    fun isScanAllMode() = scanAllMode

    fun onPermissionDenied() {
        _ui.value = _ui.value.copy(lastError = "Permission to read images is required for 'Scan all photos'.")
    }

    fun setIncludeSubfolders(v: Boolean) {
        _ui.value = _ui.value.copy(includeSubfolders = v)
        viewModelScope.launch { store.setIncludeSubfolders(v) }
    }

    fun setDistanceMeters(v: Int) {
        _ui.value = _ui.value.copy(distanceMeters = v)
        viewModelScope.launch { store.setDistanceMeters(v) }
    }

    fun setTripGapDays(v: Int) {
        _ui.value = _ui.value.copy(tripGapDays = v)
        viewModelScope.launch { store.setTripGapDays(v) }
    }

    fun startScan() {
        // Guards against a second concurrent scan.
        if (scanJob != null) return
        
        // Check if we have a valid data source
        val hasSource = scanAllMode || (treeUri != null) || (!photoUris.isNullOrEmpty())
        if (!hasSource) {
            _ui.value = _ui.value.copy(lastError = "Please select photos or a folder first.")
            return
        }

        // A fresh 10-letter code tags every row of this run as its userSession and becomes the
        // history key.
        val code = newAccessCode(10)

        _ui.value = _ui.value.copy(
            isRunning = true,
            progressPct = 0f,
            status = "Preparing file list\u2026",
            photosScanned = 0,
            locationsIdentified = 0,
            tripsIdentified = 0,
            accessCode = code,
            lastError = null
        )

        // Photo enumeration and metadata reads run on Dispatchers.Default. Every UI update inside
        // switches to Main.
        scanJob = viewModelScope.launch(Dispatchers.Default) {
            try {
                // Get URIs based on mode
                val uris = when {
                    scanAllMode -> listCameraPhotos()
                    // includeSubfolders is read when the scan starts, so a change during a scan
                    // has no effect on it.
                    treeUri != null -> FileWalker.listImages(appCtx, treeUri!!, _ui.value.includeSubfolders).map { it.uri }
                    else -> photoUris ?: emptyList()
                }

                if (uris.isEmpty()) {
                    withContext(Dispatchers.Main) { showNoImagesFound() }
                    return@launch
                }

                val total = uris.size
                val withGps = ArrayList<ScanRow>()
                withContext(Dispatchers.Main) { showScanning() }

                var processed = 0
                
                for (uri in uris) {
                    // ensureActive on each photo lets cancel stop the loop between photos. A stop
                    // surfaces as the CancellationException caught below.
                    processed++
                    ensureActive()

                    // Try MediaStore first, then fall back to ExifReader
                    val (lat, lon, dtUtc) = extractLocationAndDate(uri)

                    // Only photos whose coordinates pass GeoUtils.isValidCoord are kept. A photo
                    // without a date is still kept here, with an empty dateTimeTaken.
                    if (GeoUtils.isValidCoord(lat, lon) && lat != null && lon != null) {
                        withGps.add(
                            ScanRow(
                                userSession = code,
                                dateTimeTaken = dtUtc,
                                latitude = lat,
                                longitude = lon
                            )
                        )
                    }

                    // Progress is published every 50 photos and on the last one. For 120 photos,
                    // that gives updates at 50, 100 and 120, with values of about 0.42, 0.83 and
                    // 1.0.
                    val batchUpdate = (processed % 50 == 0) || (processed == total)
                    if (batchUpdate) {
                        val progressValue = processed.toFloat() / total
                        withContext(Dispatchers.Main) { showScanProgress(progressValue, processed, total, withGps) }
                    }
                }

                withContext(Dispatchers.Main) { showFilteringLocations() }

                // Keep one photo per day and location cell
                val filtered = FilterLogic.filterOnePerDayPerLocation(
                    withGps,
                    _ui.value.distanceMeters / 1000.0
                )

                // Trips are assigned after the per-day, per-location thinning, using the gap in
                // days currently set in the UI.
                val withTrips = FilterLogic.assignTripIds(filtered, _ui.value.tripGapDays)
                val tripCount = FilterLogic.tripCount(withTrips)
                // The distance setting is divided by 1000, so 500 becomes 0.5. The same value is
                // used for thinning and for counting clusters.
                val dedupCount = FilterLogic.countLocationClusters(withTrips, _ui.value.distanceMeters / 1000.0)

                withContext(Dispatchers.Main) { showUploading(dedupCount, tripCount) }

                // Only rows with a positive tripId, a date and valid coordinates are sent.
                val rowsToInsert = withTrips
                    .filter { it.tripId > 0 && it.dateTimeTaken.isNotBlank() && GeoUtils.isValidCoord(it.latitude, it.longitude) }
                    .map { UploadRow(it.tripId, it.userSession, it.dateTimeTaken, it.latitude, it.longitude) }

                // A failed connection test throws before any rows are sent, which ends in
                // scanFailed.
                val test = api.testConnection()
                if (!test.success) throw RuntimeException(test.error ?: "API test failed")

                // Rows go up 200 at a time. For 450 rows, the batches are 0–199, 200–399 and
                // 400–449, with upload progress of about 0.44, 0.89 and 1.0. If a batch fails, the
                // batches already sent stay sent and no history item is written.
                val batchSize = 200
                var index = 0
                while (index < rowsToInsert.size) {
                    ensureActive()
                    val batch = rowsToInsert.subList(index, minOf(rowsToInsert.size, index + batchSize))
                    val resp = api.insertRows(batch)
                    if (!resp.success) throw RuntimeException(resp.error ?: "Upload failed")

                    index += batch.size
                    // Progress for upload phase: 0.0 to 1.0
                    val uploadProgress = if (rowsToInsert.isNotEmpty()) index.toFloat() / rowsToInsert.size.toFloat() else 1f

                    withContext(Dispatchers.Main) { showUploadProgress(index, rowsToInsert, uploadProgress) }
                }

                // The history item records the total number of photos found, not just those that
                // had GPS.
                val histItem = HistoryItem(
                    code,
                    _ui.value.distanceMeters / 1000.0,
                    total,
                    dedupCount,
                    tripCount,
                    Instant.now().toString()
                )

                // The new item is prepended, so history stays ordered newest first.
                val newHist = listOf(histItem) + _ui.value.history
                store.setHistoryJson(json.encodeToString(ListSerializer(HistoryItem.serializer()), newHist))

                withContext(Dispatchers.Main) { showUploadDone(newHist) }
            } catch (ce: CancellationException) {
                // The job is cancelled, so the switch to Main must not be cancellable itself.
                withContext(NonCancellable + Dispatchers.Main) { scanCancelled(this@LorveTroViewModel) }
            } catch (e: Exception) {
                // Handles every other exception, including the RuntimeExceptions thrown for a
                // failed test or batch. The CancellationException clause must stay above this one
                // because CancellationException is itself an Exception.
                withContext(Dispatchers.Main) { scanFailed(this@LorveTroViewModel, e) }
            }
        }
    }

    /**
     * Tries to extract Lat/Lon/Date from MediaStore first.
     * Falls back to ExifReader if MediaStore fails or contains no GPS.
     */
    private fun extractLocationAndDate(uri: Uri): Triple<Double?, Double?, String> {
        // Try MediaStore
        val projection = arrayOf(
            MediaStore.Images.Media.LATITUDE,
            MediaStore.Images.Media.LONGITUDE,
            MediaStore.Images.Media.DATE_TAKEN
        )
        
        // Any failure in the MediaStore query, such as a URI MediaStore cannot answer, is
        // swallowed so that ExifReader still gets a chance.
        try {
            appCtx.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val latIdx = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE)
                    val lonIdx = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE)
                    val dateIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)

                    // A column index of -1 means the provider did not return that column.
                    if (latIdx != -1 && lonIdx != -1) {
                        val lat = if (!cursor.isNull(latIdx)) cursor.getDouble(latIdx) else null
                        val lon = if (!cursor.isNull(lonIdx)) cursor.getDouble(lonIdx) else null

                        // A coordinate of exactly 0.0 is treated as missing, so such a photo goes
                        // on to ExifReader. For example, lat 48.1 with lon 0.0 also falls back.
                        if (lat != null && lon != null && lat != 0.0 && lon != 0.0) {
                            val takenMs = if (dateIdx != -1 && !cursor.isNull(dateIdx)) {
                                cursor.getLong(dateIdx)
                            } else 0L
                            
                            // DATE_TAKEN is in epoch milliseconds and is formatted in UTC, so 0 ms
                            // would be 1970-01-01 00:00:00. A missing or zero date gives ""
                            // instead, and the upload filter in startScan drops those rows.
                            val dtUtc = if (takenMs > 0) {
                                // A new formatter is built on each call. For example, takenMs
                                // 86400000 formats as 1970-01-02 00:00:00.
                                val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                                f.timeZone = java.util.TimeZone.getTimeZone("UTC")
                                f.format(java.util.Date(takenMs))
                            } else ""
                            
                            return Triple(lat, lon, dtUtc)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // ignore, try fallback
        }

        // Fallback to ExifReader
        return ExifReader.readGpsAndDate(appCtx.contentResolver, uri)
    }

    /**
     * Lists photos in the camera buckets (Camera/DCIM), or all photos as a fallback.
     */
    private fun listCameraPhotos(): List<Uri> {
        // Each photo's content URI is built from its _ID under EXTERNAL_CONTENT_URI.
        val uris = ArrayList<Uri>()
        val projection = arrayOf(MediaStore.Images.Media._ID)
        val selection = "${MediaStore.Images.Media.BUCKET_DISPLAY_NAME} LIKE ? OR ${MediaStore.Images.Media.BUCKET_DISPLAY_NAME} LIKE ?"
        // The % wildcards match any bucket name that contains Camera or DCIM, so a name like
        // DCIM_backup matches too.
        val args = arrayOf("%Camera%", "%DCIM%")
        // Ordering by DATE_TAKEN DESC lists the newest photos first, and the scan processes them
        // in that order.
        val sortOrder = "${MediaStore.Images.Media.DATE_TAKEN} DESC"

        appCtx.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            args,
            sortOrder
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                val uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString())
                uris.add(uri)
            }
        }
        
        // If no photos found in Camera/DCIM, return all photos on device as fallback
        if (uris.isEmpty()) {
            // An empty result, including a null cursor, falls back to listing every image.
            return listAllPhotosOnDevice()
        }
        return uris
    }

    /**
     * Fallback: lists every image on the device.
     */
    private fun listAllPhotosOnDevice(): List<Uri> {
        // Same query as listCameraPhotos, but with no selection, so every image in
        // EXTERNAL_CONTENT_URI is returned.
        val uris = ArrayList<Uri>()
        val projection = arrayOf(MediaStore.Images.Media._ID)
        val sortOrder = "${MediaStore.Images.Media.DATE_TAKEN} DESC"

        appCtx.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            sortOrder
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                val uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString())
                uris.add(uri)
            }
        }
        return uris
    }

    fun cancel() {
        // Cancellation is cooperative: the running scan stops at its next ensureActive or
        // suspension point. Clearing scanJob right away lets startScan begin a new run even before
        // the old one has finished unwinding.
        scanJob?.cancel()
        scanJob = null
    }

    fun testConnection() {
        // Any throwable from the API is turned into a failed ApiResponse, so testConnectionResult
        // always receives a response.
        viewModelScope.launch(Dispatchers.IO) {
            val resp = try {
                api.testConnection()
            } catch (e: Throwable) {
                ApiResponse(success = false, error = e.message ?: e.toString())
            }

            withContext(Dispatchers.Main) { testConnectionResult(resp, this@LorveTroViewModel) }
        }
    }

    fun openMap(activity: android.app.Activity, code: String) {
        // The code is trimmed and upper-cased to match the A–Z form newAccessCode produces. Blank
        // input does nothing.
        val cleanCode = code.trim().uppercase()
        if (cleanCode.isEmpty()) return
        
        // Copy code first so it's in the clipboard
        copyToClipboard(activity, cleanCode)
        
        // Open the map website
        val url = "https://www.tripviewer.example"
        // Copying happens first, so the code is already on the clipboard when the browser opens.
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
        activity.startActivity(intent)
    }

    fun copyToClipboard(ctx: Context, text: String) {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("LorveTro Access Code", text))
        // Each copy also clears lastError and replaces the status line.
        _ui.value = _ui.value.copy(status = "\u2705 Access Code copied to clipboard.", lastError = null)
    }

    fun deleteHistoryItem(code: String) {
        // Normalized the same way as in openMap, and the history match below also ignores case.
        val cleanCode = code.trim().uppercase()
        if (cleanCode.isEmpty()) return

        viewModelScope.launch(Dispatchers.IO) {
            val resp = try {
                // The server delete is tried first. A thrown error becomes a failed response, and
                // local history is left untouched.
                api.deleteSessions(listOf(cleanCode))
            } catch (e: Throwable) {
                ApiResponse(success = false, error = e.message ?: e.toString())
            }

            if (!resp.success) {
                withContext(Dispatchers.Main) { showDeleteItemFailure(resp) }
                return@launch
            }

            // Update local state
            val newList = _ui.value.history.filter { !it.code.equals(cleanCode, ignoreCase = true) }
            // The filtered list is computed from ui on the IO thread, then persisted before
            // showItemDeleted receives it.
            val newJson = json.encodeToString(ListSerializer(HistoryItem.serializer()), newList)
            store.setHistoryJson(newJson)

            withContext(Dispatchers.Main) { showItemDeleted(newList) }
        }
    }

    fun deleteAllHistory() {
        // Blank codes are skipped. If none remain, no request is made.
        val codes = _ui.value.history.map { it.code }.filter { it.isNotBlank() }
        if (codes.isEmpty()) return

        viewModelScope.launch(Dispatchers.IO) {
            val resp = try {
                api.deleteSessions(codes)
            } catch (e: Throwable) {
                ApiResponse(success = false, error = e.message ?: e.toString())
            }

            if (!resp.success) {
                withContext(Dispatchers.Main) { showDeleteAllFailure(resp) }
                return@launch
            }

            // Clear local state
            store.setHistoryJson("[]")

            // The stored history is now an empty JSON array, which init decodes to an empty list
            // on the next launch.
            withContext(Dispatchers.Main) { showAllHistoryDeleted() }
        }
    }

    /**
     * Each letter is drawn uniformly from 26 with SecureRandom, so a 10-letter code has 26^10
     * (about 1.4 × 10^14) possible values.
     */
    private fun newAccessCode(len: Int = 10): String {
        val letters = ('A'..'Z').toList()
        val random = SecureRandom()
        return buildString {
            repeat(len) { append(letters[random.nextInt(letters.size)]) }
        }
    }
}
