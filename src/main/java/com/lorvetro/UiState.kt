/*
 * Immutable screen state whose defaults describe an idle start: no folder chosen, nothing running,
 * all counts zero.
 */
package com.lorvetro

/**
 * As a data class, each change is made with copy(), which keeps every field not named.
 */
data class UiState(
    val pickedFolderLabel: String = "No folder selected",
    val includeSubfolders: Boolean = true,
    val distanceMeters: Int = 10_000,
    val tripGapDays: Int = 7,
    val isRunning: Boolean = false,
    val progressPct: Float = 0f,
    val status: String = "Select a folder, then tap Start.",
    val photosScanned: Int = 0,
    val locationsIdentified: Int = 0,
    val tripsIdentified: Int = 0,
    val accessCode: String = "",
    val history: List<HistoryItem> = emptyList(),
    val lastError: String? = null
)
