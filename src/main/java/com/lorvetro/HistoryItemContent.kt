/*
 * Draws one stored run as a stateless column: the access code in bold, the three counts, the
 * filter distance and the creation time. Below them is a row with Open and Delete, which only
 * forward item.code to the caller.
 */
package com.lorvetro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * One history entry of the Expert screen; Open and Delete pass the entry's access code.
 */
@Composable
internal fun HistoryItemContent(item: HistoryItem, onOpen: (String) -> Unit, onDelete: (String) -> Unit) {
    Column(Modifier.padding(10.dp)) {
        Text("Access Code: ${item.code}", fontWeight = FontWeight.Bold)
        Text("Photos: ${item.photosScanned} • Locations: ${item.locationsIdentified} • Trips: ${item.tripsIdentified}")
        // distanceKm is a Double, so 10 km prints as "10.0 km".
        Text("Filter distance: ${item.distanceKm} km")
        // createdAt is shown exactly as stored, without reformatting.
        Text(item.createdAt)
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(onClick = { onOpen(item.code) }) { Text("Open") }
            OutlinedButton(onClick = { onDelete(item.code) }) { Text("Delete") }
        }
    }
}
