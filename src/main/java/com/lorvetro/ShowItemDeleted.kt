/*
 * Installs the caller's new history list after one item is deleted, clearing any error.
 */
package com.lorvetro

internal fun LorveTroViewModel.showItemDeleted(newHist: List<HistoryItem>) {
        _ui.value = _ui.value.copy(
            status = "Deleted from website and History.",
            history = newHist,
            lastError = null
        )
    }
