/*
 * Checks FxTray's tabs on an EdModel from clip(), trimmed from 10 s and shown through show() so
 * the tray redraws on each model change. Sound and music files are placed in the StandIns laptop's
 * data folder for the tray to list. Uploads go through a registry that answers the system picker
 * from a fixed list. Across the tabs, a first tap previews an item and a second tap keeps it and
 * makes it undoable.
 */
package com.briravio.chipper.editor

import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.briravio.chipper.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FxTrayTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Writes a short file at path under the laptop's data folder, making its parent folders first,
     * so the laptop lists it.
     */
    private fun StandIns.put(path: String) = File(data, path).apply { parentFile!!.mkdirs(); writeText("RIFF") }
    private fun tap(text: String, times: Int = 1) = repeat(times) { rule.onNodeWithText(text).performClick() }

    /**
     * Times are stored from the trim start and rounded: the playhead at 13.456 places the effect
     * at 3.456, saved as 3.46.
     */
    @Test fun soundAtThePlayheadAndBackgroundMusicWithItsVolume() = StandIns().use { s ->
        s.put("sfx/whoosh.wav"); s.put("assets/music_rain.ogg")
        val app = s.model(signIn = true); val m = clip()
        rule.show(m) { FxTray(app, m, 13.456, "snd") {} }
        rule.waitForText("Whoosh")
        tap("Whoosh", 2)
        val sfx = m.scene.getJSONArray("sfx").getJSONObject(0)
        assertEquals("whoosh", sfx.getString("sound")); assertEquals(3.46, sfx.getDouble("start"), 1e-9)
        // A music track kept by two taps gets rise 4, and the slider sets its volume. Two more
        // taps on the same track clear the file to an empty string.
        tap("rain", 2)
        val music = m.scene.getJSONObject("music")
        assertEquals("music_rain.ogg", music.getString("file")); assertEquals(4, music.getInt("rise"))
        rule.slide(0.5f)
        assertEquals(0.5, music.getDouble("vol"), 1e-6)
        tap("rain", 2)
        assertEquals("", music.getString("file"))
    }

    @Test fun anUploadedSoundGoesToMusicWhenLongerThan30sElseToEffects() = StandIns().use { s ->
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Robolectric's retriever reports 45 s for long.mp3 and 30 s for short.mp3; 30 s is not
        // longer than 30 s, so short goes to effects.
        val picks = listOf("long.mp3" to "45000", "short.mp3" to "30000").map { (name, ms) ->
            Uri.fromFile(File(ctx.filesDir, name).apply { writeText("ID3") }).also {
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ctx, it), MediaMetadataRetriever.METADATA_KEY_DURATION, ms)
            }
        }.toMutableList()
        // The system picker answers with the next file.
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    // Each launch pops the next pick and hands it back as a one-item list, so the
                    // first Upload gets long.mp3 and the second gets short.mp3.
                    dispatchResult(requestCode, listOf(picks.removeAt(0)))
                }
            }
        }
        val app = s.model(signIn = true); val m = clip()
        rule.show(m) { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { FxTray(app, m, 12.0, "snd") {} } }
        tap("Upload"); rule.waitForText("long")
        tap("Upload"); rule.waitForText("short")
        // Long files land under uploads/audio and short ones under uploads/fx, and an uploaded
        // effect is named file:<name> in the scene.
        assertTrue(File(s.data, "uploads/audio/long.mp3").isFile)
        assertTrue(File(s.data, "uploads/fx/short.mp3").isFile)
        tap("short", 2)
        assertEquals("file:short.mp3", m.scene.getJSONArray("sfx").getJSONObject(0).getString("sound"))
    }

    @Test fun visualEffectsStickersAndCombosPreviewThenStayOnASecondTap() = StandIns().use { s ->
        val app = s.model(signIn = true); val m = clip(); val tab = mutableStateOf("vfx"); val played = mutableListOf<Double>()
        rule.show(m) { FxTray(app, m, 13.456, tab.value) { played += it } }
        fun fx() = m.scene.getJSONArray("fx").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("type") } }
        // One tap previews the effect: it is in the scene and the callback got 1.8, but nothing is
        // committed, and a different effect's preview replaces it.
        tap("Zoom punch")
        assertEquals(listOf("zoom"), fx()); assertEquals(listOf(1.8), played)
        tap("Shake")
        assertEquals(listOf("shake"), fx()); assertFalse(m.canUndo)
        // A second tap on the same effect keeps it as one undo step, starting at 3.46 from the
        // 13.456 playhead.
        tap("Shake")
        assertEquals(listOf("shake"), fx()); assertTrue(m.canUndo)
        assertEquals(3.46, m.scene.getJSONArray("fx").getJSONObject(0).getDouble("start"), 1e-9)

        tab.value = "stk"; rule.waitForText("WOW")
        // WOW is kept with two taps, and Fire is only previewed.
        tap("WOW", 2); tap("Fire")
        assertEquals(2, m.list().count { it.optString("template") == "sticker" })
        tab.value = "combo"; rule.waitForText("Boom")
        // Leaving the tab takes back the sticker that was only previewed.
        val stickers = m.list().filter { it.optString("template") == "sticker" }
        assertEquals(listOf("WOW"), stickers.map { it.getString("title") })
        // The kept sticker starts at 3.5 for the same playhead.
        assertEquals(3.5, stickers[0].getDouble("start"), 1e-9)
        // The combo appends zoom and flash after the kept shake and adds the boom sound, a sticker
        // lasting 1.2 s and a BOOM text. That text ends at 4.7, equal to the 3.5 start plus 1.2.
        tap("Boom", 2)
        assertEquals(listOf("shake", "zoom", "flash"), fx())
        assertEquals("boom", m.scene.getJSONArray("sfx").getJSONObject(0).getString("sound"))
        assertEquals(1.2, m.list().last { it.optString("template") == "sticker" }.getDouble("dur"), 1e-9)
        val text = m.list().single { it.optString("kind") == "text" }
        assertEquals("BOOM", text.getString("text")); assertEquals(4.7, text.getDouble("end"), 1e-9)
    }

    /**
     * The loop toggle sets loop on the scene, and the rise slider at 6.4 stores 6.0, a whole
     * second. Once the music has no file and the change is committed, the tray shows its warning,
     * since show() redraws on the model's rev.
     */
    @Test fun loopTheEndingAndRiseTheMusic() = StandIns().use { s ->
        val app = s.model(signIn = true)
        val m = clip("""{"layers":[],"music":{"file":"music_rain.ogg","vol":0.15,"rise":4}}""")
        rule.show(m) { FxTray(app, m, 12.0, "loop") {} }
        rule.onNode(androidx.compose.ui.test.isToggleable()).performClick()
        assertTrue(m.scene.getBoolean("loop"))
        rule.slide(6.4f)
        assertEquals(6.0, m.scene.getJSONObject("music").getDouble("rise"), 1e-9)
        m.scene.getJSONObject("music").put("file", ""); m.commit()
        rule.waitForText("Rise at the end needs background music. Pick it under Sounds.")
    }
}
