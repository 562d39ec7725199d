package com.lorvetro

/**
 * Ends a scan on cancel, clearing any earlier error and dropping the job reference.
 */
fun scanCancelled(model: LorveTroViewModel) {
    model._ui.value = model._ui.value.copy(running = false, status = "Cancelled.", error = null)
    model.scanJob = null
}
