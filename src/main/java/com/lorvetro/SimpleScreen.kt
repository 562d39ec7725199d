package com.lorvetro

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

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

    // The mode is kept as a string in remembered state; only "all" counts as scan-all, and any
    // other value turns it off.
    var scanMode by remember { mutableStateOf("all") }

    // Null means no tooltip is shown; the value is passed down unchanged for the content to read.
    var showTooltip by remember { mutableStateOf<String?>(null) }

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

    // Keyed on scanMode, so the effect runs once on first composition and again on every change;
    // the mode is pushed to the caller as a Boolean that is true only for "all".
    LaunchedEffect(scanMode) { onSetScanAllMode(scanMode == "all") }
    // Keyed on Unit, so the trip gap is sent once when the screen enters composition and never
    // again, even if the caller's state later holds another value.
    LaunchedEffect(Unit) { onSetTripGapDays(7) } // fixed 7 days

    // Apply the light theme color scheme
    MaterialTheme(colorScheme = colorScheme) {
        Surface(color = MaterialTheme.colorScheme.surface) {
            // The picker launcher and remembered state are created here and handed down, so the
            // content shares the same scan mode, tooltip and scroll position across
            // recompositions.
            simpleScreenContent(scrollState, ui, onHistoryOpen, onHistoryDelete, onHistoryDeleteAll, onHomeClick, context, showTooltip, scanMode, onPickFolder, photoPicker, onToggleSubfolders, onSetDistanceMeters, onStart, onCancel)
        }
    }
}

@Composable
private fun HistoryCard(
    ui: UiState,
    onOpen: (String) -> Unit,
    onDelete: (String) -> Unit,
    onDeleteAll: () -> Unit
) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("History", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // Disabled when the list is empty or a run is in progress, so history cannot be
                // cleared while a run may still be adding to it.
                TextButton(onClick = onDeleteAll, enabled = ui.history.isNotEmpty() && !ui.isRunning) { Text("Delete all") }
            }
            Spacer(Modifier.height(6.dp))
            if (ui.history.isEmpty()) {
                Text("No history yet.")
            } else {
                ui.history.forEach { item ->
                    ElevatedCard(
                        Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        colors = CardDefaults.elevatedCardColors(
                            containerColor = MaterialTheme.colorScheme.secondaryContainer
                        )
                    ) {
                        Column(Modifier.padding(10.dp)) {
                            Text("${item.runLabel} — ${item.outputName}")
                            Text(
                                "Collected: ${item.totalPoints} • Folders: ${item.totalFolders}" +
                                    if (item.scannedFiles > 0) " • Scanned: ${item.scannedFiles}" else ""
                            )
                            Text(item.timeLabel)
                            // A note appears only when the warning is not null; an empty string
                            // still shows the "Note:" label.
                            if (item.warning != null) Text("Note: ${item.warning}")
                            Spacer(Modifier.height(6.dp))
                            Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                                TextButton(onClick = { onDelete(item.runId) }) { Text("Delete") }
                                // The weighted spacer takes the free width, pushing Delete to the
                                // left edge and Open to the right.
                                Spacer(Modifier.weight(1F))
                                // Delete stays active for every entry, but Open is disabled once
                                // the item can no longer be opened, and its label reads "Deleted".
                                Button(onClick = { onOpen(item.runId) }, enabled = item.canOpen) {
                                    Text(if (item.canOpen) "Open" else "Deleted")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
