/*
 * Checks the object tray's ratio buttons, crop keys and crop dragging on a video layer and an
 * image layer built from inline scene JSON. Each test composes only the row or gesture it needs
 * over clip `m`. It then reads the layer objects fetched by byId, since the tray writes into them
 * in place. Boxes are compared as x, y, w, h integers and crops as four doubles through the crop
 * helper.
 */
package com.briravio.chipper.editor

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import com.briravio.chipper.ui.LocalToast
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObjTrayTest {
    @get:Rule val rule = createComposeRule()

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Returns the layer's box as integers in x, y, w, h order. getInt throws if any of the four
     * keys is missing.
     */
    private fun box(l: org.json.JSONObject) = listOf("x", "y", "w", "h").map { l.getInt(it) }

    @Test fun theRatioOfAVideoAndOfAPicture() {
        val m = clip("""{"layers":[{"kind":"video","id":"v","x":0,"y":0,"w":1080,"h":1920,"crop":[0,0,1,1]},
            {"kind":"image","id":"p","file":"p.png","x":540,"y":960,"w":600}]}""")
        val vid = m.byId("v")!!; val pic = m.byId("p")!!; val obj = mutableStateOf(vid)
        // The picture's bitmap is 400×300, a 4:3 source, and the ratio row finds it through the
        // layer's "file" value.
        val images = mapOf("p.png" to Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888))
        rule.show(m) { Row { with(ObjTrayRatioRow(m, obj.value, images, LocalToast.current)) { Content() } } }
        tap("16:9")
        // For 16:9 on a 1080-wide video the height is 1080 × 9 / 16 = 607.5, rounded to 608. It is
        // centred at y = (1920 − 608) / 2 = 656, and the crop is left full.
        assertEquals(listOf(0, 656, 1080, 608), box(vid)); assertArrayEquals(doubleArrayOf(0.0, 0.0, 1.0, 1.0), crop(vid), 1e-3)
        tap("Fill screen")
        // Fill screen takes the whole 1080×1920 frame and crops the 16:9 view sideways. The kept
        // width is (1080/1920) / (16/9) ≈ 0.316, centred at x = (1 − 0.316) / 2 ≈ 0.342.
        assertEquals(listOf(0, 0, 1080, 1920), box(vid)); assertArrayEquals(doubleArrayOf(0.342, 0.0, 0.316, 1.0), crop(vid), 1e-3)
        obj.value = pic; tap("1:1")
        // A 1:1 crop of the 4:3 picture keeps 3/4 = 0.75 of the width, centred at 0.125.
        assertArrayEquals(doubleArrayOf(0.125, 0.0, 0.75, 1.0), crop(pic), 1e-9)
        // With the 4:3 source, the bounds after the 1:1 crop come out with equal width and height.
        m.bounds(pic, 4f / 3).let { assertEquals(it[2], it[3], 1e-3f) }
    }

    @Test fun cropKeysLockSmoothOrJumpAndClear() {
        // Each key row is a time followed by four crop values. The view time passed to the row is
        // 3.0, between the keys at 2 and 4.
        val m = clip("""{"layers":[{"kind":"video","id":"v","w":1080,"h":1920,"crop":[0,0,1,1],"keys":[[2,0,0,0.5,0.5],[4,0.5,0.5,0.5,0.5]]}]}""")
        val vid = m.byId("v")!!; val ui = EdUi()
        rule.show(m) { Row { with(ObjTrayCropRow(ui, true, vid, m, vid.optJSONArray("keys") ?: JSONArray(), 3.0)) { Content() } } }
        rule.waitForText("2 keys")
        // Tapping the lock label clears ui.lock and relabels the control "Free shape".
        tap("Shape locked"); rule.waitForText("Free shape")
        assertFalse(ui.lock)
        // Jump stores the key mode as "cut".
        tap("Jump")
        assertEquals("cut", vid.getString("kmode"))
        // Deleting clears every key. The crop is left at the first key's values, [0, 0, 0.5, 0.5].
        rule.onNodeWithContentDescription("Delete").performClick(); rule.waitForText("0 keys")
        assertArrayEquals(doubleArrayOf(0.0, 0.0, 0.5, 0.5), crop(vid), 1e-9)
    }

    @Test fun draggingTheCropCornerFreelyReshapesTheVideoAndRefitsItsKeys() {
        val m = clip("""{"layers":[{"kind":"video","id":"v","w":1080,"h":1920,"crop":[0.1,0.1,0.4,0.4],"keys":[[0,0.1,0.1,0.4,0.4],[4,0.1,0.1,0.4,0.4]]}]}""")
        // The lock is off so the drag may change the shape. The view time 2.0 lies between the
        // keys at 0 and 4.
        val vid = m.byId("v")!!; val ui = EdUi().apply { lock = false }; val now = mutableStateOf(2.0)
        // cropDrag runs inside awaitEachGesture on a 300dp test box, so the swipe below drives it
        // directly.
        rule.show(m) { Box(Modifier.size(300.dp).testTag("src").pointerInput(Unit) { awaitEachGesture { cropDrag(true, vid, m, emptyMap(), ui, now) } }) }
        // Drags from the box centre to 80% across and 60% down.
        rule.onNodeWithTag("src").performTouchInput { swipe(Offset(width * .5f, height * .5f), Offset(width * .8f, height * .6f)) }
        assertEquals(434, vid.getInt("h"))
        val keys = vid.getJSONArray("keys")
        // Refitting adds a key at the current time 2.0, giving three keys.
        assertEquals(3, keys.length())
        // Every key's crop, in pixels (w × 1920 over h × 1080), keeps the layer's new 1080:434
        // shape, within 0.01.
        for (i in 0 until 3) keys.getJSONArray(i).let { assertEquals(1080 / 434.0, it.getDouble(3) * 1920 / (it.getDouble(4) * 1080), 0.01) }
    }
}
