package com.lorvetro

/**
 * Replaces history with newHist and clears any earlier error.
 */
internal fun LorveTroViewModel.showItemDeleted(newHist: List<HistoryItem>) {
        _ui.value = _ui.value.copy(
            statusText = "Deleted from website and History.",
            history = newHist,
            error = null
        )
    }
