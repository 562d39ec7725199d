/*
 * Ends a cancelled scan: stops the running flag, clears any error, drops the job.
 */
package com.lorvetro

fun scanCancelled(model: LorveTroViewModel) {
    model._ui.value = model._ui.value.copy(isRunning = false, status = "Cancelled.", lastError = null)
    model.scanJob = null
}
