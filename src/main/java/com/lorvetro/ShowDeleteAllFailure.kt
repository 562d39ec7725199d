/*
 * Records a delete-all failure, preferring the response's error text; status and history stay
 * unchanged.
 */
package com.lorvetro

internal fun LorveTroViewModel.showDeleteAllFailure(resp: ApiResponse) {
        _ui.value = _ui.value.copy(
            lastError = resp.error ?: "Delete all failed"
        )
    }
