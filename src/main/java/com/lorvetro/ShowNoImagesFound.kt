/*
 * Ends a scan that found no images by stopping the run and showing an error.
 */
package com.lorvetro

internal fun LorveTroViewModel.showNoImagesFound() {
            _ui.value = _ui.value.copy(
                isRunning = false,
                status = "No images found.",
                lastError = "Could not find any images to scan."
            )
            // Drops the scan job reference once the run is marked finished.
            scanJob = null
        }
