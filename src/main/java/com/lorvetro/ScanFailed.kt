/*
 * Ends a failed scan, keeping the exception message, or its text form when absent.
 */
package com.lorvetro

fun scanFailed(model: LorveTroViewModel, e: Exception) {
    model._ui.value = model._ui.value.copy(isRunning = false, status = "Error.", lastError = e.message ?: e.toString())
    model.scanJob = null
}
