package com.briravio.chipper

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.briravio.chipper.net.Prefs
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * The app's start under its host, Robolectric (not a test; README gives the command): launches
 * MainActivity as a phone would, with the laptop link from -Dchipper.link, waits for the first
 * screen, prints its visible text and, where native graphics load (pom.xml's start profile), writes
 * a PNG of it to -Dchipper.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        System.getProperty("chipper.link")?.let { Prefs(ApplicationProvider.getApplicationContext()).manualBase = it }
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            rule.waitUntil(20_000) { rule.onAllNodesWithText("Looking for your laptop").fetchSemanticsNodes().isEmpty() }
            rule.waitForIdle()
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }.forEach(::println)
            if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE)
                println("No picture: native graphics don't load on this machine")
            else sc.onActivity { a ->
                val v = a.window.decorView
                val png = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(png))
                val out = File(System.getProperty("chipper.png", "target/first-screen.png"))
                out.outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen written to $out")
            }
        }
    }
}
