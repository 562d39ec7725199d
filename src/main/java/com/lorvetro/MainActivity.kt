/*
 * Hosts the whole UI in one setContent call. A saveable screen name chooses between the menu and
 * the two mode screens, and both mode screens share the same ViewModel state and handlers. Folder
 * picking and the read-images permission go through activity result launchers registered as
 * fields, and their results feed back into the ViewModel.
 */
package com.lorvetro

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

/**
 * The app's start: shows MenuScreen, opens the Simple or Expert screen from it, and joins both
 * screens' callbacks to LorveTroViewModel.
 */
class MainActivity : ComponentActivity() {
    /**
     * The factory is given the activity, and viewModels keeps one instance across configuration
     * changes.
     */
    private val vm: LorveTroViewModel by viewModels { ApplicationContextViewModelFactory(this) }

    /**
     * The picked tree URI, or null when the picker is dismissed, goes straight to onFolderPicked.
     */
    private val folderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { vm.onFolderPicked(it) }

    private val readImages = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.startScan() else vm.onPermissionDenied()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val ui by vm.ui.collectAsState()
            // rememberSaveable keeps the current screen across recreation. Any value other than
            // "simple" or "expert" shows the menu.
            var screen by rememberSaveable { mutableStateOf("menu") }
            val home = { screen = "menu" }
            // launch(null) opens the tree picker with no initial folder.
            val pickFolder = { folderPicker.launch(null) }
            val copy = { code: String -> vm.copyToClipboard(this, code) }
            val open = { code: String -> vm.openMap(this, code) }
            when (screen) {
                "simple" -> SimpleScreen(
                    ui, pickFolder, vm::onPhotosPicked, vm::setIncludeSubfolders, vm::setDistanceMeters, vm::setTripGapDays,
                    ::start, vm::cancel, open, vm::deleteHistoryItem, vm::deleteAllHistory, copy, vm::setScanAllMode, home
                )
                "expert" -> LorveTroScreen(
                    ui, pickFolder, vm::onPhotosPicked, vm::setIncludeSubfolders, vm::setDistanceMeters, vm::setTripGapDays,
                    ::start, vm::cancel, vm::testConnection, open, vm::deleteHistoryItem, vm::deleteAllHistory, copy,
                    vm::setScanAllMode, home
                )
                else -> MenuScreen(onSimpleClick = { screen = "simple" }, onExpertClick = { screen = "expert" })
            }
        }
    }

    /**
     * Scanning all photos needs the read-images permission; it is asked for first when missing.
     */
    private fun start() {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        // Only scan-all mode checks the permission. A granted request starts the scan from the
        // launcher callback and a refusal reports it; picked folders or photos start at once.
        if (vm.isScanAllMode() && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) readImages.launch(permission)
        else vm.startScan()
    }
}
