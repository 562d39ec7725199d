/*
 * Sets the status text only, leaving progress, counts and history as they were.
 */
package com.lorvetro

internal fun LorveTroViewModel.showScanning() {
        _ui.value = _ui.value.copy(status = "Scanning…")
    }
