package com.lorvetro

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The run command (README: mvn test -Dtest=RunApp): starts the app as its users run it here,
 * MainActivity under Robolectric with the website API stand-in, and saves a picture of the opening
 * screen to target/lorvetro-menu.png. Not a test: surefire runs it only when it is named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    /**
     * AppHost runs first so lorvetro.api.url is set before this rule launches MainActivity.
     */
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // Wait for the first composition, so the picture shows the menu rather than a blank
        // window.
        rule.waitForIdle()
        val picture = rule.activity.window.decorView.drawToBitmap()
        // The path is relative to the working directory Maven runs in.
        File("target/lorvetro-menu.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("LorveTro started against the website API stand-in at ${host.url}; its opening screen is in target/lorvetro-menu.png")
    }
}
