/*
 * Resets the UI after a delete-all succeeds, emptying history and clearing errors.
 */
package com.lorvetro

internal fun LorveTroViewModel.showAllHistoryDeleted() {
        _ui.value = _ui.value.copy(
            status = "All history deleted.",
            history = emptyList(),
            lastError = null
        )
    }
