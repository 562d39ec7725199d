/*
 * Reads and writes user settings in the process-wide Preferences DataStore, using the keys in
 * StorageKeys. load takes one snapshot of the stored preferences and fills any absent key with a
 * default. Each setter runs its own edit transaction, so a snapshot taken earlier does not show
 * later writes.
 */
package com.lorvetro

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * The app's Preferences DataStore: one file, "settings", for the whole process.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsStore(private val ctx: Context) {
  data class SettingsSnapshot(
    val treeUri: String?,
    val treeLabel: String,
    val includeSubfolders: Boolean,
    val distanceMeters: Int,
    val tripGapDays: Int,
    val historyJson: String
  )

  // Missing keys yield defaults: no folder URI, the label "No folder selected", subfolders on,
  // 10,000 metres, 7 days and the empty JSON array "[]".
  suspend fun load(): SettingsSnapshot {
    /**
     * first() reads the current preferences once rather than observing later changes.
     */
    val prefs = ctx.dataStore.data.first()
    return SettingsSnapshot(
      treeUri = prefs[StorageKeys.TREE_URI],
      treeLabel = prefs[StorageKeys.TREE_LABEL] ?: "No folder selected",
      includeSubfolders = prefs[StorageKeys.INCLUDE_SUBFOLDERS] ?: true,
      distanceMeters = prefs[StorageKeys.DISTANCE_METERS] ?: 10_000,
      tripGapDays = prefs[StorageKeys.TRIP_GAP_DAYS] ?: 7,
      historyJson = prefs[StorageKeys.HISTORY_JSON] ?: "[]"
    )
  }

  // A null argument removes its key, so load then returns the default for it; both keys change in
  // one edit.
  suspend fun setTree(uri: String?, label: String?) {
    ctx.dataStore.edit {
      if (uri == null) it.remove(StorageKeys.TREE_URI) else it[StorageKeys.TREE_URI] = uri
      if (label == null) it.remove(StorageKeys.TREE_LABEL) else it[StorageKeys.TREE_LABEL] = label
    }
  }

  suspend fun setIncludeSubfolders(v: Boolean) {
    ctx.dataStore.edit { it[StorageKeys.INCLUDE_SUBFOLDERS] = v }
  }

  suspend fun setDistanceMeters(v: Int) {
    ctx.dataStore.edit { it[StorageKeys.DISTANCE_METERS] = v }
  }

  suspend fun setTripGapDays(v: Int) {
    ctx.dataStore.edit { it[StorageKeys.TRIP_GAP_DAYS] = v }
  }

  suspend fun setHistoryJson(v: String) {
    ctx.dataStore.edit { it[StorageKeys.HISTORY_JSON] = v }
  }

}
