/*
 * Finishes a successful upload by stopping the run, filling progress to 1 and installing the new
 * history.
 */
package com.lorvetro

internal fun LorveTroViewModel.showUploadDone(newHist: List<HistoryItem>) {
            _ui.value = _ui.value.copy(
                isRunning = false,
                progressPct = 1f,
                status = "Uploaded. Tap a History item to open the map.",
                history = newHist,
                lastError = null
            )

            // Drops the scan job reference after the final state is published.
            scanJob = null
        }
