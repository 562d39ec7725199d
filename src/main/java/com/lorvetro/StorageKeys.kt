/*
 * Declares the typed DataStore keys that SettingsStore reads and writes. The string names are what
 * is stored, so renaming one leaves values saved under the old name unread.
 */
package com.lorvetro

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object StorageKeys {
  val TREE_URI = stringPreferencesKey("tree_uri")
  val TREE_LABEL = stringPreferencesKey("tree_label")
  val INCLUDE_SUBFOLDERS = booleanPreferencesKey("include_subfolders")

  val DISTANCE_METERS = intPreferencesKey("distance_meters")
  val TRIP_GAP_DAYS = intPreferencesKey("trip_gap_days")
  val HISTORY_JSON = stringPreferencesKey("history_json")

}
