/*
 * Renders a scrolling one-column screen: a header, two radio rows that set the scan mode to "all"
 * or "select", a card that hands the scan controls to ScanModeCardContent, a history card, and a
 * footer. State is hoisted. scanMode and showTooltip belong to the caller and are written here
 * directly, while every other change leaves through the callbacks. showTooltip also works as the
 * switch for one shared dialog: each info button writes its message into it, and the dialog shows
 * while it is non-null. HistoryCard reads uiState.history and isRunning and reports each action by
 * the item's code.
 */
package com.lorvetro

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap

/**
 * The Simple screen content; all state and callbacks come in as parameters.
 */
@Composable
internal fun SimpleScreenContent(
    scrollState: ScrollState,
    uiState: UiState,
    onHistoryOpen: (String) -> Unit,
    onHistoryDelete: (String) -> Unit,
    onHistoryDeleteAll: () -> Unit,
    onHomeClick: () -> Unit,
    context: Context,
    showTooltip: MutableState<String?>,
    scanMode: MutableState<String>,
    onPickFolder: () -> Unit,
    photoPicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    onToggleSubfolders: (Boolean) -> Unit,
    onSetDistanceMeters: (Int) -> Unit,
    onStart: () -> Unit,
    onCancel: () -> Unit
) {
    // verticalScroll comes before padding, so the 16 dp padding sits inside the scrolled content
    // and scrolls with it instead of staying as a fixed margin.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            FilledIconButton(
                onClick = {
                    onHomeClick()
                },
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = MaterialTheme.colorScheme.primary)
            ) { Icon(Icons.Filled.Home, contentDescription = "Home") }
            Spacer(Modifier.width(8.dp))
            // Gets the app's own icon from the package manager by its package name. toBitmap
            // rasterizes the Drawable so Image can draw it as an ImageBitmap at 32 dp.
            val appIcon = context.packageManager.getApplicationIcon(context.packageName)
            val bitmap = appIcon.toBitmap().asImageBitmap()
            Image(
                bitmap = bitmap,
                contentDescription = "App Logo",
                modifier = Modifier.size(32.dp)
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the title all the width left in the row, which pushes the info
            // button to the right edge.
            Text(
                "LorveTro (Simple)",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold
            )
            // Putting a string into showTooltip is enough to open the dialog near the end of the
            // Column with this text; no other flag is involved.
            IconButton(onClick = { showTooltip.value = "The Simple version is designed for a quick and easy experience with the most popular settings pre-configured for you!" }) {
                Icon(Icons.Default.Info, contentDescription = "Help")
            }
        }
        HorizontalDivider(modifier = Modifier.padding(bottom = 12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Selection is worked out by comparing strings, so a scanMode value other than "all"
            // or "select" leaves both radios unselected. The card below reads the same state
            // object, so a click here changes what it shows.
            RadioButton(selected = scanMode.value == "all", onClick = {
                scanMode.value = "all"
            })
            Text("Scan all photos")
            IconButton(onClick = { showTooltip.value = "This option will automatically search through your device's entire camera gallery to find all your travel memories at once." }) { Icon(Icons.Default.Info, contentDescription = null) }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(selected = scanMode.value == "select", onClick = {
                scanMode.value = "select"
            })
            Text("Select photos")
            IconButton(onClick = { showTooltip.value = "Want to focus on a specific trip? Pick a folder or select individual photos manually. Pro Tip: Long-press the first photo to select multiple items!" }) { Icon(Icons.Default.Info, contentDescription = null) }
        }
        Spacer(Modifier.height(12.dp))

        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        ) {
            // scanMode and showTooltip are passed down as the same MutableState objects. The
            // card's own info buttons therefore open this screen's dialog, and its controls follow
            // the mode picked above.
            ScanModeCardContent(
                uiState,
                scanMode,
                showTooltip,
                onPickFolder,
                photoPicker,
                onToggleSubfolders,
                onSetDistanceMeters,
                onStart,
                onCancel
            )
        }

        Spacer(Modifier.height(12.dp))
        // Spread into four arguments, the history list and the three history callbacks are all
        // that HistoryCard needs from the caller.
        HistoryCard(uiState, onHistoryOpen, onHistoryDelete, onHistoryDeleteAll)
        Spacer(Modifier.height(32.dp))
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("© LorveTro", style = MaterialTheme.typography.bodyMedium)
            Text("Author: Jordan Sample", style = MaterialTheme.typography.bodySmall)
        }
        // AlertDialog appears as its own window even though it is declared inside the Column. The
        // "?: \"\"" is needed because the compiler cannot smart-cast a MutableState's value inside
        // the lambda, even after the null check.
        if (showTooltip.value != null) {
            AlertDialog(
                onDismissRequest = { showTooltip.value = null },
                confirmButton = {
                    TextButton(onClick = { showTooltip.value = null }) { Text("Got it") }
                },
                title = { Text("Time Travel Guide") },
                text = { Text(showTooltip.value ?: "") }
            )
        }
    }
}

/**
 * Lists saved runs from ui.history, newest order as given, each with Delete and Open actions that
 * pass the entry's code back to the caller.
 */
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
                // Enabled only when there is at least one entry and ui.isRunning is false. For
                // example, a non-empty list during a running scan still shows the button disabled.
                TextButton(onClick = onDeleteAll, enabled = ui.history.isNotEmpty() && !ui.isRunning) { Text("Delete all") }
            }
            Spacer(Modifier.height(6.dp))
            // An empty list shows a single placeholder line in place of entry cards.
            if (ui.history.isEmpty()) {
                Text("No history yet.")
            } else {
                // Entries are drawn in list order with no key. Callbacks identify an entry only by
                // its code, so two entries sharing a code would send the same value.
                ui.history.forEach { item ->
                    ElevatedCard(
                        Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        colors = CardDefaults.elevatedCardColors(
                            containerColor = MaterialTheme.colorScheme.secondaryContainer
                        )
                    ) {
                        Column(Modifier.padding(10.dp)) {
                            Text("${item.code} — ${item.distanceKm} km")
                            // The scanned count is appended only when photosScanned is above zero.
                            // With 5 locations, 2 trips and 0 scanned this reads "Collected: 5 •
                            // Trips: 2"; with 120 scanned it adds " • Scanned: 120". The if-else
                            // is the right operand of "+" as a whole.
                            Text(
                                "Collected: ${item.locationsIdentified} • Trips: ${item.tripsIdentified}" +
                                    if (item.photosScanned > 0) " • Scanned: ${item.photosScanned}" else ""
                            )
                            // createdAt is shown exactly as stored, with no formatting applied
                            // here.
                            Text(item.createdAt)
                            Spacer(Modifier.height(6.dp))
                            // The weighted Spacer takes all free width, so Delete sits at the left
                            // and Open at the right. Arrangement.End has no space left to
                            // distribute.
                            Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                                TextButton(onClick = { onDelete(item.code) }) { Text("Delete") }
                                Spacer(Modifier.weight(1F))
                                Button(onClick = { onOpen(item.code) }) { Text("Open") }
                            }
                        }
                    }
                }
            }
        }
    }
}
