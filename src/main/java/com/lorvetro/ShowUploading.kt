package com.lorvetro

/**
 * count here becomes the location count, replacing the scanned-row count.
 */
internal fun LorveTroViewModel.showUploading(locCount: Int, tripCount: Int) {
            // Show what we're about to upload
            _ui.value = _ui.value.copy(status = "Uploading to website API…", locationsIdentified = locCount, tripsIdentified = tripCount)
        }
