/*
 * Sets only the status text; every other UI field keeps its value.
 */
package com.lorvetro

internal fun LorveTroViewModel.showFilteringLocations() {
            _ui.value = _ui.value.copy(status = "Filtering locations…")
        }
