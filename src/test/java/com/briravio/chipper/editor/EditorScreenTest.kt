/*
 * Drives the whole EditorScreen in a 1400×1600 dp window against a StandIns laptop. open() writes
 * one clip, c1, into the laptop's clips.json, trimmed to 10..40 s with video, caption, hook and
 * text layers, then signs in and shows the editor. render() presses Render and returns the clip as
 * the laptop then stores it, so each test checks the saved JSON rather than screen state. The
 * closed and full flags record the editor's two callbacks.
 */
package com.briravio.chipper.editor

import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.briravio.chipper.StandIns
import com.briravio.chipper.net.objects
import com.briravio.chipper.ui.LocalToast
import com.briravio.chipper.ui.Toaster
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1400dp-h1600dp")
class EditorScreenTest {
    /**
     * An Android rule gives a real ComponentActivity, whose back dispatcher the first test
     * presses.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val host = SnackbarHostState()
    /**
     * Set by the editor's close callback and by its full-editor callback.
     */
    private var closed = false; private var full = false

    private fun open(s: StandIns) {
        File(s.data, "clips.json").writeText("""[{"name":"c1","trim_start":10,"trim_end":40,"hook":"He did it",
            "words":[[11,11.5,"hello"]],"scene":{"layers":[{"kind":"video","id":"v","role":"game","x":0,"y":0,"w":1080,"h":1920,"crop":[0,0,1,1]},
            {"kind":"captions","id":"cap","style":"tiktok","y":1400},{"kind":"hook","id":"hk","look":"box","x":540,"y":400},
            {"kind":"text","id":"tx","text":"Hi","x":540,"y":960,"size":70}]}}]""")
        val app = s.model(signIn = true)
        rule.setContent {
            CompositionLocalProvider(LocalToast provides Toaster(host, rememberCoroutineScope())) {
                EditorScreen(app, "c1", { closed = true }) { full = true }
            }
        }
        // Render shows once the clip has loaded from the laptop.
        rule.waitForText("Render")
    }
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun preview() = rule.onNodeWithContentDescription("Preview")
    /**
     * single() fails unless exactly one layer has the id, so a duplicated or lost layer fails the
     * test.
     */
    private fun layer(c: JSONObject, id: String) = c.getJSONObject("scene").getJSONArray("layers").objects().single { it.optString("id") == id }

    /** Renders and gives the clip as the laptop keeps it. */
    private fun render(s: StandIns): JSONObject {
        val f = File(s.data, "clips.json"); val before = f.readText()
        rule.onNodeWithText("Render").performClick()
        // The laptop rewrites clips.json on save, and waiting for its text to change avoids
        // reading it early. A save that writes identical text would time out here.
        rule.waitFor { f.readText() != before }
        return JSONArray(f.readText()).getJSONObject(0)
    }

    @Test fun aTapSelectsALayerADragMovesItItsCornerResizesItUndoRedoAndBackClosesTrayThenEditor() = StandIns().use { s ->
        open(s)
        // A tap at the preview centre lands on the text layer, placed at 540, 960 over the
        // full-frame video, and opens its tray.
        preview().performTouchInput { click(center) }
        rule.waitForText("Your text")                 // the text's tool opened
        // k scales scene units to preview pixels, so the 100 px drag should move the text by
        // 100/k, rounded, giving x.
        val k = preview().fetchSemanticsNode().size.width / W
        preview().performTouchInput { swipe(center, center + Offset(100f, 0f)) }
        val x = 540 + Math.round(100 / k)
        // The corner of the text's box (126 by 87.5 around its centre) is dragged half its width out.
        val corner = Offset((x + 63) * k, (960 + 43.75f) * k)
        // Dragging the corner 63·k pixels out widens the 126-wide box to 189, 1.5 times as wide,
        // so size goes from 70 to 105, checked within 0.5.
        preview().performTouchInput { swipe(corner, corner + Offset(63 * k, 0f)) }
        var c = render(s)
        assertEquals(x, layer(c, "tx").getInt("x")); assertEquals(105.0, layer(c, "tx").getDouble("size"), 0.5)
        // Waiting for the saved toast keeps the undo taps from racing the first save.
        rule.waitFor { host.currentSnackbarData?.visuals?.message == "Saved. Your laptop renders the clip" }
        // Two undos take back the resize and the move, and one redo restores the move, so x is
        // kept and size is back to 70.
        rule.onNodeWithContentDescription("Undo").performClick(); rule.onNodeWithContentDescription("Undo").performClick()
        rule.onNodeWithContentDescription("Redo").performClick()
        c = render(s)
        assertEquals(x, layer(c, "tx").getInt("x")); assertEquals(70.0, layer(c, "tx").getDouble("size"), 0.0)
        rule.onNodeWithContentDescription("Full editor").performClick()
        assertTrue(full)
        // The first back press closes the open tray, whose text field goes away, but not the
        // editor; only the second one calls onClose.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitFor { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        assertFalse(closed)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(closed)
    }

    /**
     * Each step moves the playhead slider to a time and presses a button. Put back at 21 s, inside
     * the 20–22 cut, removes that cut, so only 24–26 is saved, inside the new 15..30 trim.
     */
    @Test fun trimCutOutPutBackAndTheHook() = StandIns().use { s ->
        open(s)
        tap("Edit")
        fun at(t: Float, button: String) { rule.slide(t); tap(button) }
        at(15f, "Start here"); at(20f, "Cut from here"); at(22f, "Cut to here")
        at(21f, "Put back"); at(24f, "Cut from here"); at(26f, "Cut to here"); at(30f, "End here")
        rule.waitForText("15.00 to 30.00 s, 1 cut")
        // The Edit tray's one text field is the hook.
        rule.onNode(hasSetTextAction()).performTextReplacement("Watch this")
        val c = render(s)
        assertEquals(15.0 to 30.0, c.getDouble("trim_start") to c.getDouble("trim_end"))
        assertEquals("[[24,26]]", c.getJSONArray("cuts").toString())
        assertEquals("Watch this", c.getString("hook"))
    }

    /**
     * An image placed in uploads/images becomes the p.png entry the Image tray offers. Each tray
     * is used once, and the saved scene shows each change.
     */
    @Test fun eachToolsTrayChangesTheScene() = StandIns().use { s ->
        File(s.data, "uploads/images").mkdirs()
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", File(s.data, "uploads/images/p.png"))
        open(s)
        tap("Layout"); tap("Presets"); tap("Heart cam"); tap("Background"); tap("Solid")
        // The second slider on the captions More page sets scale to 1.5, checked on the captions
        // layer below.
        tap("Captions"); tap("More"); rule.slide(1.5f, 1); tap("Hide captions")
        rule.onNode(hasContentDescription("Safe zones")).performClick()
        tap("Text"); rule.onNode(hasSetTextAction()).performTextReplacement("Hello"); tap("Add at the playhead")
        tap("Fonts"); tap("Georgia"); tap("Animation"); tap("Typewriter"); tap("Styles"); tap("Black box")
        tap("Image"); rule.waitFor { rule.onAllNodes(hasContentDescription("p.png")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("p.png").performClick()
        // With the image selected, the third slider on screen sets its opacity to 0.5.
        rule.slide(0.5f, 2); tap("Frame"); tap("Heart"); tap("Ratio"); tap("1:1")
        tap("Crop"); rule.onNodeWithContentDescription("Source").assertExists(); tap("Whole picture")
        // Zoom punch is tapped twice, because a first tap only previews an effect and the second
        // keeps it.
        tap("Audio & FX"); tap("Visual FX"); tap("Zoom punch"); tap("Zoom punch")
        tap("Thirds"); tap("Add to clip"); tap("Add")
        val c = render(s)
        val ls = c.getJSONObject("scene").getJSONArray("layers").objects()
        // Layers are named by role where they have one, else by kind. The Heart cam preset adds a
        // cam layer after the game video, the new text follows the old one, and the image and the
        // lower third come last.
        assertEquals(listOf("game", "cam", "captions", "hook", "text", "text", "image", "third"),
            ls.map { it.optString("role").ifEmpty { it.getString("kind") } })
        assertEquals("heart", ls[1].getString("shape"))
        assertEquals("color", c.getJSONObject("scene").getJSONObject("bg").getString("type"))
        assertEquals(true to 1.5, ls[2].getBoolean("hidden") to ls[2].getDouble("scale"))
        val t = ls[5]
        assertEquals(listOf("Hello", "Georgia", "typewriter", "#000000"), listOf("text", "font", "anim", "bcolor").map { t.getString(it) })
        // The new text starts at 0.0 and carries the Black box style as box set to true with a
        // black bcolor.
        assertTrue(t.getBoolean("box")); assertEquals(0.0, t.getDouble("start"), 0.0)
        val p = ls[6]
        assertEquals(listOf("p.png", "heart"), listOf(p.getString("file"), p.getString("shape")))
        assertEquals(0.5, p.getDouble("opacity"), 0.0); assertEquals("[0,0,1,1]", p.getJSONArray("crop").toString())
        assertEquals("zoom", c.getJSONObject("scene").getJSONArray("fx").getJSONObject(0).getString("type"))
        assertEquals("Your Channel", ls[7].getString("title"))
    }
}
