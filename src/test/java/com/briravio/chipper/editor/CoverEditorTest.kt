/*
 * Checks the cover editor at two levels: the layout, undo and hit-test rules of CoverModel called
 * directly, and CoverEditorScreen driven by taps and swipes against a StandIns laptop whose data
 * folder the tests seed and then read back. open() puts the screen under a Toaster bound to this
 * class's own SnackbarHostState, so a test can read any toast the screen raises, and it waits for
 * the Layouts tab before any tap. Saves are judged by the files the laptop writes under covers/
 * and by the model's coverV map.
 */
package com.briravio.chipper.editor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.briravio.chipper.AppModel
import com.briravio.chipper.StandIns
import com.briravio.chipper.net.objects
import com.briravio.chipper.ui.LocalToast
import com.briravio.chipper.ui.Toaster
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CoverEditorTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Shared with the Toaster in open(), so currentSnackbarData holds the toast the screen last
     * raised.
     */
    private val host = SnackbarHostState()

    /**
     * Called once per test, since the rule takes one setContent; it returns only once Layouts is
     * on screen, so later taps do not race the first composition.
     */
    private fun open(model: AppModel, name: String, onClose: () -> Unit) {
        compose.setContent {
            CompositionLocalProvider(LocalToast provides Toaster(host, rememberCoroutineScope())) {
                CoverEditorScreen(model, name, onClose)
            }
        }
        waitFor(hasText("Layouts"))
    }
    /**
     * Scrolls first, so tray buttons below the fold can still be clicked.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun waitFor(m: SemanticsMatcher) = compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The model is committed before the sticker goes in, which gives undo a base. grab logs each
     * frame time asked for and answers with a 1920×1080 frame, and the load callback logs each
     * source read. One grab at 0.0 and one load of f.jpg across all three layouts show the frame
     * is fetched once and then reused.
     */
    @Test fun eachLayoutGrabsTheMissingFrameOnceAndReplacesTheLayers() = runBlocking {
        val m = CoverModel(CoverDraw.defaults()).also { it.commit() }
        m.add(CoverDraw.newSticker("🔥"))
        val grabs = mutableListOf<Double>(); val loads = mutableListOf<String>()
        val grab: suspend (Double) -> Triple<String, Int, Int>? = { grabs += it; Triple("f.jpg", 1920, 1080) }
        val kinds = mutableMapOf<String, List<String>>()
        for ((k, v) in CoverDraw.LAYOUTS) {
            applyLayout(m, grab, k, { loads += it; null }, v, "When the boss finally drops the loot")
            assertEquals(k, m.d.optString("layout"))
            kinds[k] = m.list().map { it.optString("kind") }
            val photos = m.list().filter { it.optString("kind") == "photo" }
            for (p in photos) {
                assertEquals("f.jpg", p.optString("src"))
                // The part of the 16:9 frame a photo shows has the photo's own shape.
                val c = p.getJSONArray("crop")
                // Crop entries are fractions of the frame, so the shown part's width over height
                // in pixels is c[2]·1920 / (c[3]·1080); a photo 1080 by 960 with c[3] = 1
                // therefore needs c[2] = 1.125·1080/1920 ≈ 0.633.
                assertEquals(p.optDouble("w") / p.optDouble("h"), c.optDouble(2) * 1920 / (c.optDouble(3) * 1080), 1e-6)
            }
            if (k != "card") {   // the left side of the frame, then its right side
                assertEquals(0.0, photos[0].getJSONArray("crop").optDouble(0), 1e-9)
                assertEquals(1.0, photos[1].getJSONArray("crop").let { it.optDouble(0) + it.optDouble(2) }, 1e-9)
            }
            // The hook is laid in with line breaks at these points, not as the single line passed
            // in.
            assertTrue(m.list().any { it.optString("text") == "When the boss\nfinally drops the\nloot" })
        }
        // Each layout leaves its own layer list rather than piling onto the last one, so the
        // sticker added at the start is gone from versus and split.
        assertEquals(listOf("text", "photo", "sticker"), kinds["card"])
        assertEquals(listOf("text", "photo", "photo", "text"), kinds["versus"])
        assertEquals(listOf("photo", "photo", "text"), kinds["split"])
        assertEquals(listOf(0.0), grabs); assertEquals(listOf("f.jpg"), loads)
        // After the layouts the background has brightness 1.0 and no blur.
        assertEquals(1.0, m.bg().optDouble("bright"), 0.0); assertEquals(0, m.bg().optInt("blur"))
        // Three undos lead back to the sticker alone and an empty background source, as before any
        // layout was applied.
        repeat(3) { m.undo() }
        assertEquals(listOf("sticker"), m.list().map { it.optString("kind") })
        assertEquals("", m.bg().optString("src"))
    }

    /**
     * Hits are measured from 540, 960, taken here as the centre of both layers. Turned 90°, the
     * 720×180 photo reaches 360 above and below that point but only 90 to each side. So 300 below
     * hits it and 300 to the right misses, the reverse of the unturned box. The sticker is passed
     * over while hidden and wins once shown.
     */
    @Test fun hitSkipsHiddenLayersAndFollowsRotation() {
        val m = CoverModel(CoverDraw.defaults())
        val p = CoverDraw.newPhoto("a", 400, 100).put("rot", 90)   // 720×180, stood upright
        val s = CoverDraw.newSticker("👀").put("hidden", true)
        m.add(p); m.add(s)
        assertSame(p, m.hit(540f, 960f + 300f))
        assertNull(m.hit(540f + 300f, 960f))
        s.put("hidden", false)
        assertSame(s, m.hit(540f, 960f))
    }

    @Test fun editsTheCoverAndSavesItsJpegAndDocument() = StandIns().use { s ->
        File(s.data, "clips.json").writeText("""[{"name": "c1", "hook": "Big play", "duration": 30}]""")
        val model = s.model(signIn = true)
        // The frame is registered under the media URL and Cookie header the editor gives the
        // retriever, at time 0, so grabbing the cover frame yields this 320×180 bitmap.
        ShadowMediaMetadataRetriever.addFrame(model.api.url("/media/c1.mp4"), mapOf("Cookie" to model.api.cookieHeader()),
            0L, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888))
        var closed = false
        open(model, "c1") { closed = true }
        // Undo becomes enabled only once the frame has landed as the background, which makes it
        // the signal to go on.
        click("Frame"); click("Use as background")
        waitFor(hasContentDescription("Undo") and isEnabled())
        click("Photos"); click("Add the cover frame")
        waitFor(hasContentDescription("Crop"))   // the new photo is selected
        click("Text")
        // The one editable field on the Text tray takes the words before Add text places them.
        compose.onNode(hasSetTextAction()).performTextReplacement("Wait for it")
        click("Add text")
        click("Stickers"); click("🔥")
        // The sticker, on top in the middle, is dragged right.
        compose.onNodeWithContentDescription("Cover").performTouchInput { swipe(center, center + Offset(120f, 0f)) }
        click("Layers")
        compose.onAllNodesWithContentDescription("Show or hide")[1].performClick()   // the text
        compose.onAllNodesWithContentDescription("Delete")[2].performClick()         // the photo
        compose.onNodeWithText("Save").performClick()
        // The editor closes itself after saving; the 20 s bound leaves room for the upload to the
        // laptop.
        compose.waitUntil(20_000) { closed }

        // The laptop stores the cover document and JPEG as covers/<clip>__cover.*, read here
        // straight from its data folder.
        val doc = JSONObject(File(s.data, "covers/c1__cover.json").readText())
        assertEquals("frame", doc.getJSONObject("bg").optString("kind"))
        // The background's src names a file present on disk; the test can check it because the
        // laptop runs on the same machine.
        assertTrue(File(doc.getJSONObject("bg").optString("src")).isFile)
        val ls = doc.getJSONArray("layers").objects()
        // The deleted photo is gone, and the text keeps its place with hidden set.
        assertEquals(listOf("text", "sticker"), ls.map { it.optString("kind") })
        assertTrue(ls[0].optBoolean("hidden"))
        // The 120 px drag to the right takes the sticker's x past 560 in cover units.
        assertTrue(ls[1].optDouble("x") > 560)
        // Decoding only the bounds reads the size without loading pixels: the saved JPEG is 1080
        // wide and 1920 tall.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(File(s.data, "covers/c1__cover.jpg").path, o)
        assertEquals(1080 to 1920, o.outWidth to o.outHeight)
        // coverV gains an entry for the clip after a successful save; the refusal test checks that
        // it stays absent.
        assertTrue(model.coverV.containsKey("c1"))
    }

    /**
     * The laptop already holds a cover with one text layer, and Text: Hello in the layer list
     * proves it was loaded before the sticker is added.
     */
    @Test fun aSaveTheLaptopRefusesToastsAndKeepsTheEditorOpen() = StandIns().use { s ->
        File(s.data, "clips.json").writeText("""[{"name": "c1"}]""")
        File(s.data, "covers").mkdir()
        File(s.data, "covers/c1__cover.json").writeText(CoverDraw.defaults()
            .put("layers", JSONArray().put(CoverDraw.newText("Hello"))).toString())
        val model = s.model(signIn = true)
        var closed = false
        open(model, "c1") { closed = true }
        click("Layers"); waitFor(hasText("Text: Hello"))
        click("Stickers"); click("🔥")
        // Clearing the stored cookie makes the laptop refuse the save as signed out.
        model.api.prefs.cookie = ""
        compose.onNodeWithText("Save").performClick()
        // The failed save ends in a toast, and the editor stays open with Save usable again;
        // neither coverV nor a JPEG records a save.
        compose.waitUntil(10_000) { host.currentSnackbarData != null }
        assertEquals("Signed out. Connect again.", host.currentSnackbarData?.visuals?.message)
        compose.onNodeWithText("Save").assertIsEnabled()
        assertFalse(closed)
        assertFalse(model.coverV.containsKey("c1"))
        assertFalse(File(s.data, "covers/c1__cover.jpg").exists())
    }
}
