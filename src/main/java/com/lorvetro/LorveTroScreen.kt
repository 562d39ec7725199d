/*
 * Draws a photo-scan control screen in Jetpack Compose from a UiState snapshot and sends every
 * user action back through callbacks the caller supplies. The screen holds only local UI state of
 * its own: the scan mode, the text of the open info dialog and the scroll position. Scan settings
 * go out through callbacks, and the caller is expected to return the new values in the next
 * UiState. Changes to the scan mode reach the caller through a LaunchedEffect. A shared tooltip
 * slot drives a single AlertDialog. The summary and history cards below the controls only read
 * UiState and forward the clicks made in them.
 */
package com.lorvetro

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import kotlin.math.roundToInt

/**
 * Every input control is enabled only while ui.isRunning is false; Cancel works the other way
 * round. Nothing here changes UiState directly, so a control shows a new value only after the
 * caller handles its callback and recomposes this screen with updated state.
 */
@Composable
fun LorveTroScreen(
    ui: UiState,
    onPickFolder: () -> Unit,
    onPickPhotos: (List<Uri>) -> Unit,
    onToggleSubfolders: (Boolean) -> Unit,
    onSetDistanceMeters: (Int) -> Unit,
    onSetTripGapDays: (Int) -> Unit,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    onTestConnection: () -> Unit,
    onHistoryOpen: (String) -> Unit,
    onHistoryDelete: (String) -> Unit,
    onHistoryDeleteAll: () -> Unit,
    onCopy: (String) -> Unit,
    onSetScanAllMode: (Boolean) -> Unit,
    onHomeClick: () -> Unit
) {
    val context = LocalContext.current
    // This state is not part of UiState; it starts as "select" each time the screen is opened and
    // is saved across recreation, such as a rotation.
    var scanMode by rememberSaveable { mutableStateOf("select") } // 'select' or 'all'
    // Holds the text of the one info dialog on this screen; every info button writes its own text
    // here, a non-null value shows the dialog, and null hides it.
    var showTooltip by remember { mutableStateOf<String?>(null) }
    val scrollState = rememberScrollState()

    val photoPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        onPickPhotos(uris)
    }

    // Runs on first composition and again on each change of scanMode. The caller therefore gets
    // false each time the screen first appears, and gets true after a rotation if "all" was
    // restored by rememberSaveable.
    LaunchedEffect(scanMode) {
        onSetScanAllMode(scanMode == "all")
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Title row with icon
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            FilledIconButton(
                onClick = onHomeClick,
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            ) {
                Icon(Icons.Default.Home, "Home")
            }
            Spacer(Modifier.width(8.dp))
            
            // Reads this app's own launcher icon from the package manager and converts the
            // Drawable to a bitmap, because Image here takes an ImageBitmap.
            val appIcon = context.packageManager.getApplicationIcon(context.packageName)
            Image(
                bitmap = appIcon.toBitmap().asImageBitmap(),
                contentDescription = "App Logo",
                modifier = Modifier.size(32.dp)
            )
            // The weighted Box takes all the width left between the logo and the trailing info
            // button, so the title is centred in that gap and not across the full row.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "LorveTro (Expert)",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }
            IconButton(onClick = { showTooltip = "The Expert version allows fine-grained control over scan settings." }) {
                Icon(Icons.Default.Info, "Info")
            }
        }
        HorizontalDivider(modifier = Modifier.padding(bottom = 12.dp))

        Text(
            "Scan a folder, identify locations & trips, then open the map page with your Access Code.",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(12.dp))

        // MARK: - Scan Mode
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // Both radio buttons read and write the same scanMode string, which makes the two
            // choices mutually exclusive with no extra state.
            RadioButton(
                selected = scanMode == "all",
                onClick = { scanMode = "all" }
            )
            Text("Scan all photos")
            IconButton(
                onClick = { showTooltip = "Scans all images in your device's photo gallery." }
            ) {
                Icon(Icons.Default.Info, "Info")
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            RadioButton(
                selected = scanMode == "select",
                onClick = { scanMode = "select" }
            )
            Text("Select photos")
            IconButton(
                onClick = { showTooltip = "Pick a specific folder or multiple individual photos to scan. Tip: Long-press to select multiple photos." }
            ) {
                Icon(Icons.Default.Info, "Info")
            }
        }

        Spacer(Modifier.height(12.dp))

        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                // The folder and photo pickers and the subfolder checkbox are composed only in
                // "select" mode; switching to "all" hides them but does not clear
                // ui.pickedFolderLabel or ui.includeSubfolders in the caller.
                if (scanMode == "select") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Selected:", fontWeight = FontWeight.SemiBold)
                        IconButton(
                            onClick = { showTooltip = "Choose a root folder or pick individual images to scan." }
                        ) {
                            Icon(Icons.Default.Info, "Info")
                        }
                    }
                    Text(ui.pickedFolderLabel)

                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Button(
                            onClick = onPickFolder,
                            modifier = Modifier.weight(1f),
                            enabled = !ui.isRunning
                        ) { Text("Choose Folder") }

                        Button(
                            onClick = { photoPicker.launch(arrayOf("image/*")) },
                            modifier = Modifier.weight(1f),
                            enabled = !ui.isRunning
                        ) { Text("Select Photos") }
                    }

                    Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = ui.includeSubfolders,
                            onCheckedChange = onToggleSubfolders,
                            enabled = !ui.isRunning
                        )
                        Text("Include subfolders")
                        IconButton(
                            onClick = { showTooltip = "If checked, the app will also scan all nested folders within the selected directory." }
                        ) {
                            Icon(Icons.Default.Info, "Info")
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Uses integer division for values of 1000 and up, so 1500 shows as "1 km" and
                    // 2000 as "2 km"; values under 1000 show as metres.
                    Text(
                        "Filter distance: " + if (ui.distanceMeters < 1000) "${ui.distanceMeters} m" else "${ui.distanceMeters / 1000} km",
                        fontWeight = FontWeight.SemiBold
                    )
                    IconButton(
                        onClick = { showTooltip = "Minimum distance between photos to be considered a separate location." }
                    ) {
                        Icon(Icons.Default.Info, "Info")
                    }
                }

                // The distance slider moves along positions in this list, not along metres, so
                // each stop is one of these eleven values.
                val steps = listOf(100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000)
                // Finds the first step at or above the current distance. For 300 m this gives
                // index 2, so the thumb sits on 500 while the label still says 300 m. A distance
                // above 200000 gives -1, which the slider below turns into position 0.
                val currentStepIndex = steps.indexOfFirst { it >= ui.distanceMeters }

                // A range of 0..10 with steps = 9 gives eleven snap points, one per list entry.
                // onValueChange rounds the float index and sends the metres value: 3.4 rounds to
                // 3, which sends 1000. It fires again and again while the thumb is dragged.
                Slider(
                    value = (if (currentStepIndex >= 0) currentStepIndex else 0).toFloat(),
                    onValueChange = { newIndex ->
                        onSetDistanceMeters(steps[newIndex.roundToInt()])
                    },
                    enabled = !ui.isRunning,
                    valueRange = 0f..(steps.size - 1).toFloat(),
                    steps = steps.size - 2
                )
                
                Spacer(Modifier.height(8.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Break between trips (days): ${ui.tripGapDays}", fontWeight = FontWeight.SemiBold)
                    IconButton(
                        onClick = { showTooltip = "If the gap between two photos is larger than this, they will be grouped into separate trips." }
                    ) {
                        Icon(Icons.Default.Info, "Info")
                    }
                }
                // A range of 3..30 with steps = 26 gives 28 snap points, one for each whole day.
                // Because snapped values are whole numbers, toInt does not lose anything; 7.0
                // sends 7.
                Slider(
                    value = ui.tripGapDays.toFloat(),
                    onValueChange = { onSetTripGapDays(it.toInt()) },
                    enabled = !ui.isRunning,
                    valueRange = 3f..30f,
                    steps = 26
                )

                Spacer(Modifier.height(10.dp))
                // The lambda reads ui.progressPct, which the indicator treats as a fraction where
                // 0 is empty and 1 is full.
                LinearProgressIndicator(progress = { ui.progressPct }, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(6.dp))
                Text(ui.status)
                // Copying lastError into a local val lets the null check smart-cast it to String
                // for the Text call.
                val lastError = ui.lastError
                if (lastError != null) {
                    Spacer(Modifier.height(4.dp))
                    Text(lastError, color = MaterialTheme.colorScheme.error)
                }

                Spacer(Modifier.height(10.dp))
                // Run and Test are disabled while a scan runs, and Cancel is enabled only then.
                // Exactly one of these two groups can be pressed at any moment.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Button(onClick = onStart, enabled = !ui.isRunning) { Text("Run") }
                    OutlinedButton(onClick = onCancel, enabled = ui.isRunning) { Text("Cancel") }
                    OutlinedButton(onClick = onTestConnection, enabled = !ui.isRunning) { Text("Test") }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        SummaryCard(ui = ui, onCopy = onCopy)

        Spacer(Modifier.height(12.dp))

        HistoryCard(ui = ui, onOpen = onHistoryOpen, onDelete = onHistoryDelete, onDeleteAll = onHistoryDeleteAll)

        Spacer(Modifier.height(32.dp))

        // Footer
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier) {
            Text("\u00a9 LorveTro", style = MaterialTheme.typography.bodyMedium)
            Text("Author: Jane Example", style = MaterialTheme.typography.bodySmall)
        }

        // The dialog is declared inside the Column but shows in its own window. Tapping outside it
        // or pressing OK resets showTooltip to null. The !! is needed because a delegated var
        // cannot be smart-cast, even right after the null check.
        if (showTooltip != null) {
            AlertDialog(
                onDismissRequest = { showTooltip = null },
                title = { Text("Info") },
                text = { Text(showTooltip!!) },
                confirmButton = {
                    TextButton(onClick = { showTooltip = null }) { Text("OK") }
                }
            )
        }
    }
}

/**
 * Only reads the counts and the access code from UiState. Copy is enabled only for a non-blank
 * code, and its onClick checks again before calling onCopy.
 */
@Composable
private fun SummaryCard(
    ui: UiState,
    onCopy: (String) -> Unit
) {
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.Start) {
            Text("Summary", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("Photos Scanned: ${ui.photosScanned}")
            Text("Locations Identified: ${ui.locationsIdentified}")
            Text("Trips Identified: ${ui.tripsIdentified}")
            Spacer(Modifier.height(8.dp))
            Text("Access Code:", fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A code that is empty or only whitespace shows as an em dash.
                Text(
                    text = if (ui.accessCode.isBlank()) "\u2014" else ui.accessCode,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.width(8.dp))
                OutlinedButton(
                    onClick = { if (ui.accessCode.isNotBlank()) onCopy(ui.accessCode) },
                    enabled = ui.accessCode.isNotBlank()
                ) {
                    Icon(Icons.Default.ContentCopy, contentDescription = "Copy")
                    Spacer(Modifier.width(6.dp))
                    Text("Copy")
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("Tip: opening the website will copy the Access Code to your clipboard first.",
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Lists the history entries from UiState. Delete All is enabled only when the list is non-empty
 * and no scan is running. Each entry's open and delete actions are passed through to
 * HistoryItemContent.
 */
@Composable
private fun HistoryCard(
    ui: UiState,
    onOpen: (String) -> Unit,
    onDelete: (String) -> Unit,
    onDeleteAll: () -> Unit
) {
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("History", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(
                    onClick = onDeleteAll,
                    enabled = ui.history.isNotEmpty() && !ui.isRunning
                ) {
                    Text("Delete All")
                }
            }
            Spacer(Modifier.height(6.dp))
            // Entries render in list order inside a plain Column, not a lazy list. All of them are
            // composed at once and scroll with the outer verticalScroll, and each one gets its own
            // card with 8 dp of space below it.
            if (ui.history.isEmpty()) Text("No history yet.") else {
                ui.history.forEach { item ->
                    ElevatedCard(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                        HistoryItemContent(
                            item = item,
                            onOpen = onOpen,
                            onDelete = onDelete
                        )
                    }
                }
            }
        }
    }
}
