/*
 * Builds the Simple screen's scan card from UiState and two MutableStates owned by the caller.
 * scanMode decides whether the picker block shows, and showTooltip receives help text for the
 * caller to display. Every control here only calls back; nothing in this function changes UiState
 * itself.
 */
package com.lorvetro

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The Simple screen's scan card: in "select" mode the pickers and the subfolder option, then
 * progress, status, error, Start and Cancel. Help texts are written into showTooltip.
 */
@Composable
internal fun ScanModeCardContent(
    uiState: UiState,
    scanMode: MutableState<String>,
    showTooltip: MutableState<String?>,
    onPickFolder: () -> Unit,
    photoPicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    onToggleSubfolders: (Boolean) -> Unit,
    onSetDistanceMeters: (Int) -> Unit,
    onStart: () -> Unit,
    onCancel: () -> Unit
) {
    // Keyed on Unit, like the trip gap in SimpleScreen: the Simple screen has no distance setting,
    // so the default 10 km is sent once when the card enters composition.
    LaunchedEffect(Unit) { onSetDistanceMeters(10_000) }

    Column(Modifier.padding(12.dp)) {
        // Only the "select" mode shows the pickers and the subfolder option; any other mode leaves
        // just the progress, status and buttons.
        if (scanMode.value == "select") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Selected:", fontWeight = FontWeight.SemiBold)
                // Setting showTooltip is all this button does; showing the text is left to whoever
                // holds that state.
                IconButton(onClick = { showTooltip.value = "Choose a whole folder, or pick the photos you want one by one." }) { Icon(Icons.Default.Info, contentDescription = null) }
            }
            // pickedFolderLabel is whatever label the ViewModel set for the current source, such
            // as a folder name or a count of picked photos.
            Text(uiState.pickedFolderLabel)

            // The pickers are locked while a run is in progress.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // weight(1f) on both buttons splits the row width evenly between them.
                Button(onClick = onPickFolder, modifier = Modifier.weight(1f), enabled = !uiState.isRunning) { Text("Choose Folder") }
                Button(
                    onClick = { photoPicker.launch(arrayOf("image/*")) },
                    modifier = Modifier.weight(1f),
                    enabled = !uiState.isRunning
                ) { Text("Select Photos") }
            }

            Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The checkbox reflects uiState, so it only changes once onToggleSubfolders has
                // updated the state.
                Checkbox(checked = uiState.includeSubfolders, onCheckedChange = onToggleSubfolders, enabled = !uiState.isRunning)
                Text("Include subfolders")
                IconButton(onClick = { showTooltip.value = "When checked, the folders inside the chosen folder are scanned too." }) { Icon(Icons.Default.Info, contentDescription = null) }
            }
            Spacer(Modifier.height(8.dp))
        }

        // progressPct is read inside the lambda, so the bar follows new values as the state
        // changes.
        LinearProgressIndicator(progress = { uiState.progressPct }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(6.dp))
        Text(uiState.status)
        // Copying lastError into a local lets the null check smart-cast it for the Text below.
        val lastError = uiState.lastError
        if (lastError != null) {
            Spacer(Modifier.height(4.dp))
            Text(lastError, color = MaterialTheme.colorScheme.error)
        }

        Spacer(Modifier.height(10.dp))
        // Exactly one of Start and Cancel is enabled, depending on isRunning.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(onClick = onStart, enabled = !uiState.isRunning) { Text("Start") }
            OutlinedButton(onClick = onCancel, enabled = uiState.isRunning) { Text("Cancel") }
        }
    }
}
