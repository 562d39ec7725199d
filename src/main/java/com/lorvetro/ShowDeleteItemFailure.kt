/*
 * Records a single-item delete failure, falling back to a fixed message when resp.error is null.
 */
package com.lorvetro

internal fun LorveTroViewModel.showDeleteItemFailure(resp: ApiResponse) {
        _ui.value = _ui.value.copy(
            lastError = resp.error ?: "Delete failed"
        )
    }
