/*
 * Drives the editor's layout tray pieces under Robolectric and checks that each tap writes the
 * expected keys into the clip's scene JSON. The first test composes preset tiles, a frame tile,
 * the background colour and gradient rows and the progress bar row together, so all of them share
 * one clip model `m` and its `bg` and `progress` objects. Each tap's effect is read straight back
 * from those objects. The second test calls the style and layout savers directly inside
 * runBlocking, with no UI. It reads their results from style.json in the StandIns data folder and
 * from the /api/layouts endpoint.
 */
package com.briravio.chipper.editor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import com.briravio.chipper.StandIns
import com.briravio.chipper.net.Prefs
import com.briravio.chipper.ui.LocalToast
import com.briravio.chipper.ui.Toaster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1400dp-h900dp")
class LayoutTrayTest {
    @get:Rule val rule = createComposeRule()

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Opens a colour picker by its content description, then taps the swatch described by the
     * colour string. The swatch must be on screen once the picker is open, or the second lookup
     * fails.
     */
    private fun pick(dot: String, colour: String) {
        rule.onNodeWithContentDescription(dot).performClick(); rule.onNodeWithContentDescription(colour).performClick()
    }

    @Test fun presetsFramesBackgroundColourAndGradientAndProgressBar() {
        // `bar` is put into the scene under "progress" before composing, so LayoutTrayRow edits
        // the same object the later assertions read.
        val m = clip(); val bg = m.scene.getJSONObject("bg"); val bar = JSONObject().also { m.scene.put("progress", it) }
        val prefs = Prefs(ApplicationProvider.getApplicationContext())
        rule.show(m) {
            Column {
                Row { with(PresetTileRow(m, bg)) { Content() } }
                Row { FrameTile(m, prefs, LocalToast.current, mutableStateOf("Skill Issue"), mutableStateOf(""), "#ff3d6e") }
                Row { with(BackgroundColorRow(bg, m)) { Content() }; with(GradientColorsRow(bg, m)) { Content() } }
                Row { LayoutTrayRow(bar, m)(this) }
            }
        }
        // Lists each layer's role, falling back to its kind when role is empty, so the comparison
        // covers both the layer order and which layers exist.
        fun kinds() = m.list().map { it.optString("role").ifEmpty { it.getString("kind") } }
        tap("Bubble cam")
        // After "Bubble cam" the layer list reads game, cam, captions, hook, and the background
        // type becomes blur.
        assertEquals(listOf("game", "cam", "captions", "hook"), kinds()); assertEquals("blur", bg.getString("type"))
        tap("Cards")
        assertEquals("gradient", bg.getString("type"))
        tap("Breaking news")
        assertEquals(listOf("game", "captions", "hook", "third"), kinds())
        // "Breaking news" appends a fourth layer whose template is frame:news.
        assertEquals("frame:news", m.list().last().getString("template"))
        // The name held in the FrameTile state is cached in Prefs under "frame_name", with its
        // value under "v".
        assertEquals("Skill Issue", prefs.cached("frame_name")!!.getString("v"))
        pick("Colour", "#ff3d6e"); pick("Bottom", "#7c5cff")
        assertEquals("#ff3d6e", bg.getString("color")); assertEquals("#7c5cff", bg.getString("color2"))
        // onNode fails unless exactly one toggleable node exists, and the assertion below shows it
        // is the progress bar switch. "Top" is matched together with a click action so that only
        // the clickable Top option is taken.
        rule.onNode(isToggleable()).performClick(); rule.onNode(hasText("Top") and hasClickAction()).performClick(); pick("Pick a colour", "#2ee6c8")
        // On and position are compared as one pair, so a failure shows both.
        assertEquals(true to "top", bar.getBoolean("on") to bar.getString("pos")); assertEquals("#2ee6c8", bar.getString("color"))
    }

    @Test fun saveTheLookForNewClipsAndSwitchItThenSaveAndListMyLayouts() = StandIns().use { s ->
        val app = s.model(signIn = true); val m = clip()
        // Dispatchers.Unconfined starts each snackbar coroutine on the calling thread, so toasts
        // need no running looper here.
        val toast = Toaster(SnackbarHostState(), CoroutineScope(Dispatchers.Unconfined))
        fun style() = JSONObject(File(s.data, "style.json").readText())
        val on = mutableStateOf(false)
        // Saving the look sets `on` to true and writes the scene into style.json, where the first
        // layer of this clip is captions.
        runBlocking { StyleSaver(app, m.scene, toast, on).save() }
        assertTrue(on.value); assertEquals("captions", style().getJSONObject("scene").getJSONArray("layers").getJSONObject(0).getString("kind"))
        // Switching the saved look off clears only the "on" flag and keeps the stored scene.
        runBlocking { StyleToggle(app, false, on).send() }
        assertFalse(on.value); assertFalse(style().getBoolean("on")); assertTrue(style().has("scene"))

        val layouts = mutableStateOf<List<JSONObject>?>(null)
        runBlocking {
            // After all three saves the list reads Empty, then Cam top. So the padded " Cam top "
            // is stored trimmed, and saving the same name again leaves one entry, placed after
            // Empty.
            LayoutSaver(app, m.scene, mutableStateOf(" Cam top "), toast, layouts).save()
            LayoutSaver(app, JSONObject().put("layers", org.json.JSONArray()), mutableStateOf("Empty"), toast, layouts).save()
            LayoutSaver(app, m.scene, mutableStateOf("Cam top"), toast, layouts).save()
        }
        assertEquals(listOf("Empty", "Cam top"), layouts.value!!.map { it.getString("name") })
        // The server's second layout holds the full 3-layer scene, not the empty one.
        assertEquals(3, runBlocking { app.api.get("/api/layouts") }.getJSONArray("layouts").getJSONObject(1).getJSONObject("scene").getJSONArray("layers").length())
    }
}
