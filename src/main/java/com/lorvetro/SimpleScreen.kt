/*
 * Builds a Compose screen that owns its local UI state (a saved scan-mode string, a nullable
 * tooltip, scroll state), a multi-document picker and a fixed light color scheme, then passes all
 * of it to SimpleScreenContent. Two effects send settings out through callbacks: scan-all mode
 * whenever the mode string changes, and a 7-day trip gap once.
 */
package com.lorvetro

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

@Composable
fun SimpleScreen(
    ui: UiState,
    onPickFolder: () -> Unit,
    onPickPhotos: (List<Uri>) -> Unit,
    onToggleSubfolders: (Boolean) -> Unit,
    onSetDistanceMeters: (Int) -> Unit,
    onSetTripGapDays: (Int) -> Unit,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    onHistoryOpen: (String) -> Unit,
    onHistoryDelete: (String) -> Unit,
    onHistoryDeleteAll: () -> Unit,
    onCopy: (String) -> Unit,
    onSetScanAllMode: (Boolean) -> Unit,
    onHomeClick: () -> Unit
) {
    val context = LocalContext.current

    // The mode is kept as a string in saved state, so it survives a rotation; only "all" counts as
    // scan-all, and any other value turns it off.
    val scanMode = rememberSaveable { mutableStateOf("all") }

    // Null means no tooltip is shown; unlike scanMode, this resets on rotation.
    val showTooltip = remember { mutableStateOf<String?>(null) }

    // Scroll state
    val scrollState = rememberScrollState()

    // Any document type may be picked
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> onPickPhotos(uris) }

    // Light theme color scheme
    val colorScheme = lightColorScheme(
        primary = Color(0xFF0061A4),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFD1E4FF),
        onPrimaryContainer = Color(0xFF001D36),

        secondary = Color(0xFF535F70),
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFD7E3F7),
        onSecondaryContainer = Color(0xFF101C2B),

        surface = Color(0xFFF8F9FF),
        onSurface = Color(0xFF191C20),
        surfaceVariant = Color(0xFFDFE2EB),
        onSurfaceVariant = Color(0xFF43474E)
    )

    // Keyed on the mode string, so it reruns on each change and also once at start. "all" sends
    // true; any other string sends false.
    LaunchedEffect(scanMode.value) { onSetScanAllMode(scanMode.value == "all") }
    // Keyed on Unit, so it runs when the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { onSetTripGapDays(7) } // fixed 7 days

    // Apply the light theme color scheme
    MaterialTheme(colorScheme = colorScheme) {
        // The background comes from the scheme installed just above.
        Surface(color = MaterialTheme.colorScheme.surface) {
            SimpleScreenContent(scrollState, ui, onHistoryOpen, onHistoryDelete, onHistoryDeleteAll, onHomeClick, context, showTooltip, scanMode, onPickFolder, photoPicker, onToggleSubfolders, onSetDistanceMeters, onStart, onCancel)
        }
    }
}
