/*
 * Reports an endpoint connection test in the UI state, leaving the running flag and other fields
 * unchanged.
 */
package com.lorvetro

fun testConnectionResult(resp: ApiResponse, model: LorveTroViewModel) {
    if (resp.success) {
        model._ui.value = model._ui.value.copy(status = "✅ Endpoint connection successful.", lastError = null)
    } else {
        // On failure the response's error becomes lastError; success clears it.
        model._ui.value = model._ui.value.copy(status = "❌ Endpoint connection failed.", lastError = resp.error)
    }
}
