/*
 * Drives MainActivity under Robolectric through its Compose UI. Each test launches the activity,
 * waits for the ViewModel's start-up work, then clicks by visible text. It then checks the screen,
 * the ViewModel state, started intents, the clipboard or permission requests. Picker results are
 * delivered by answering the activity's started intents through Robolectric shadows.
 */
package com.lorvetro

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.lorvetro.stubs.FolderDocumentsProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics gives real text layout, which the link test needs to find the pixel box of a
 * character.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * order 0 makes AppHost set the API URL and reset storage before anything composes.
     */
    @get:Rule(order = 0)
    val host = AppHost()

    /**
     * The compose rule is empty because each test launches the activity itself through
     * ActivityScenario, and one test launches it twice.
     */
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * This is a getter rather than a stored value, so after a relaunch it returns the ViewModel of
     * the new activity.
     */
    private val vm get() = ViewModelProvider(activity)[LorveTroViewModel::class.java]

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // settle waits for the start-up load of settings and history, so the first screen already
        // shows restored values.
        vm.settle()
    }

    @After
    fun close() = scenario.close()

    /**
     * performScrollTo comes first because many targets lie outside the visible part of a scrolling
     * screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun pickResult(intent: Intent) {
        // Takes the intent the last click started and answers it with RESULT_OK and the given
        // data, as a picker would.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, intent)
    }

    /**
     * Matches every node with the RadioButton role. Index 0 is the scan-all choice and index 1 the
     * pick-a-source choice.
     */
    private fun radios() = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))

    private fun clipboard() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun menuShowsAndItsLinkOpensTheSite() {
        launch()
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
        rule.onNodeWithContentDescription("App Logo").assertIsDisplayed()
        for (text in listOf("LorveTro", "Turn your photos into a beautiful journey map.", "Select a mode", "Simple Mode - No Settings", "Expert Mode - All Settings")) {
            rule.onNodeWithText(text).assertIsDisplayed()
        }
        val link = rule.onNodeWithText("TravelPins.example", substring = true).performScrollTo()
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills layouts with the text's layout. The character three past the
        // start of the link word lies inside the link span, so clicking the centre of its box
        // follows the link.
        link.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        val box = layouts[0].getBoundingBox(layouts[0].layoutInput.text.indexOf("TravelPins") + 3)
        link.performTouchInput { click(box.center) }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.travelpins.example", intent.dataString)
    }

    @Test
    fun simpleModeScansAllByDefaultAndFixesItsSettings() {
        launch()
        click("Expert Mode - All Settings")
        // These are non-default values, so the asserts below show Simple mode replacing them with
        // 7 days and 10 000 m.
        vm.setTripGapDays(20)
        vm.setDistanceMeters(500)
        rule.onNodeWithContentDescription("Home").performClick()
        click("Simple Mode - No Settings")
        rule.onNodeWithText("LorveTro (Simple)").assertIsDisplayed()
        val radios = radios()
        radios[0].assertIsSelected()
        // Scan-all is selected by default in Simple mode, so the folder picker stays hidden until
        // radios[1] switches to selecting a source.
        rule.onNodeWithText("Choose Folder").assertDoesNotExist()
        assertEquals(true, vm.isScanAllMode())
        assertEquals(7, vm.ui.value.tripGapDays)
        assertEquals(10_000, vm.ui.value.distanceMeters)
        radios[1].performClick()
        for (text in listOf("Choose Folder", "Select Photos", "Include subfolders", "Start", "History")) rule.onNodeWithText(text).assertExists()
        rule.onNodeWithText("Cancel").assertIsNotEnabled()
        rule.onNodeWithContentDescription("Help").performClick()
        rule.onNodeWithText("Time Travel Guide").assertIsDisplayed()
        rule.onNodeWithText("Got it").performClick()
        rule.onNodeWithText("Time Travel Guide").assertDoesNotExist()
        rule.onNodeWithContentDescription("Home").performClick()
        rule.onNodeWithText("Select a mode").assertIsDisplayed()
    }

    @Test
    fun expertModeShowsAllSettings() {
        launch()
        click("Expert Mode - All Settings")
        for (text in listOf("LorveTro (Expert)", "Choose Folder", "Select Photos", "Include subfolders", "Filter distance: 10 km", "Break between trips (days): 7", "Run", "Test", "Summary", "Access Code:", "History")) {
            // Each node is scrolled to first, because assertIsDisplayed fails for nodes outside
            // the visible area.
            rule.onNodeWithText(text).performScrollTo().assertIsDisplayed()
        }
        rule.onNodeWithText("Cancel").assertIsNotEnabled()
        rule.onAllNodesWithContentDescription("Info")[0].performScrollTo().performClick()
        rule.onNodeWithText("The Expert version allows fine-grained control over scan settings.").assertIsDisplayed()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithContentDescription("Home").performClick()
        rule.onNodeWithText("Select a mode").assertIsDisplayed()
    }

    @Test
    fun pickedFolderAndPhotosReachTheLabel() {
        File(app.filesDir, "Trip").mkdirs()
        // install is given filesDir, under which the Trip folder was just made, so treeUri("Trip")
        // refers to it.
        FolderDocumentsProvider.install(app.filesDir)
        launch()
        click("Expert Mode - All Settings")
        click("Choose Folder")
        pickResult(Intent().setData(FolderDocumentsProvider.treeUri("Trip")))
        rule.onNodeWithText("Trip").assertIsDisplayed()
        click("Select Photos")
        pickResult(Intent().apply {
            clipData = ClipData.newRawUri(null, FolderDocumentsProvider.documentUri("Trip/a.jpg"))
            clipData!!.addItem(ClipData.Item(FolderDocumentsProvider.documentUri("Trip/b.jpg")))
        })
        // Two URIs in clipData become a count label rather than a folder name.
        rule.onNodeWithText("2 photos selected").assertIsDisplayed()
        vm.settle()
        // Closing and relaunching checks that the picked folder was stored, not just held in
        // memory. settle first lets the save finish.
        scenario.close()
        launch()
        click("Expert Mode - All Settings")
        rule.onNodeWithText("Trip").assertIsDisplayed()
    }

    @Test
    fun scanAllWithThePermissionRefusedShowsTheError() {
        launch()
        click("Expert Mode - All Settings")
        radios()[0].performClick()
        rule.waitForIdle()
        assertEquals("Device Camera Photos", vm.ui.value.pickedFolderLabel)
        click("Run")
        val asked = shadowOf(activity).lastRequestedPermission
        // Only READ_MEDIA_IMAGES is asked for, which is the branch start takes on SDK 33 and
        // above.
        assertEquals(listOf("android.permission.READ_MEDIA_IMAGES"), asked.requestedPermissions.toList())
        // The denial is delivered by hand because no dialog runs; the launcher callback then
        // reports the refusal.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.onNodeWithText("Permission to read images is required for 'Scan all photos'.").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun copyPutsTheAccessCodeOnTheClipboard() {
        // An empty folder is enough, since the test only needs whatever access code the run leaves
        // in the state to reach the clipboard unchanged.
        File(app.filesDir, "Empty").mkdirs()
        FolderDocumentsProvider.install(app.filesDir)
        launch()
        click("Expert Mode - All Settings")
        click("Choose Folder")
        pickResult(Intent().setData(FolderDocumentsProvider.treeUri("Empty")))
        click("Run")
        vm.settle()
        val code = vm.ui.value.accessCode
        click("Copy")
        assertEquals(code, clipboard())
        rule.onNodeWithText("\u2705 Access Code copied to clipboard.").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun openOnAHistoryEntryCopiesItsCodeAndOpensTheMap() {
        runBlocking {
            // One history entry is stored before launch, so the ViewModel's start-up load shows
            // it.
            SettingsStore(app).setHistoryJson("""[{"code":"QWERTYUIOP","distanceKm":10.0,"photosScanned":3,"locationsIdentified":2,"tripsIdentified":1,"createdAt":"2024-05-01T10:00:00Z"}]""")
        }
        launch()
        click("Expert Mode - All Settings")
        click("Access Code: QWERTYUIOP")
        click("Open")
        // Open both copies the entry's code to the clipboard and starts a view intent for the map
        // site.
        assertEquals("QWERTYUIOP", clipboard())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.tripviewer.example", intent.dataString)
    }
}
