/*
 * Drives the lower-third tray through its tabs and the caption rows, checking what lands in the
 * layer JSON. ThirdsTray's tab comes from a mutableStateOf the test sets directly. So each step
 * switches tab, waits for a label of that tab, then taps. Choices must be made before the "add"
 * tab's Add, which creates the layer. The second test composes four caption rows over the captions
 * and hook layers and checks each tap against those objects and m.capStyle().
 */
package com.briravio.chipper.editor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.briravio.chipper.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1400dp-h900dp")
class TextTraysTest {
    @get:Rule val rule = createComposeRule()

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    @Test fun aLowerThirdWithItsTemplateChannelFontColourSizeAndAnimation() = StandIns().use { s ->
        val app = s.model(signIn = true); val m = clip(); val tab = mutableStateOf("tpl"); var next: String? = null
        rule.show(m) { ThirdsTray(app, m, 13.0, tab.value) { next = it } }
        tap("Instagram"); tap("Soft pill")
        // With no Instagram account connected, the channel tab asks for the name to be typed.
        tab.value = "chan"; rule.waitForText("No Instagram account connected. Type the name.")
        rule.onNodeWithText("Channel / name").performTextInput("@skill")
        tab.value = "font"; rule.waitForText("Bebas")
        // The eleventh clickable node on the font tab is the colour the later check expects,
        // #ff3d6e. Adding or removing buttons before it changes which one is hit. slide(1.2f)
        // scales the text size, checked below as 30 × 1.2.
        tap("Impact"); rule.onAllNodes(hasClickAction())[10].performClick(); rule.slide(1.2f)
        tab.value = "anim"; rule.waitForText("Rise up"); tap("Rise up")
        tab.value = "add"; rule.waitForText("Add"); tap("Add")
        // The layer made by Add is the selected one.
        val l = m.selected()!!
        assertEquals("Soft pill (Instagram)", l.getString("name"))
        // No accent was picked, so #d62976 comes from the platform and template choices.
        assertEquals(listOf("softpill", "instagram", "@skill", "#d62976", "rise"), listOf("template", "platform", "title", "accent", "anim").map { l.getString(it) })
        assertEquals(3.0, l.getDouble("start"), 1e-9); assertEquals(4.0, l.getDouble("dur"), 1e-9)
        // single fails unless exactly one prim carries the typed channel text.
        val name = l.getJSONArray("prims").let { p -> (0 until p.length()).map { p.getJSONObject(it) } }.single { it.optString("text") == "@skill" }
        assertEquals(listOf("Impact", "#ff3d6e"), listOf(name.getString("font"), name.getString("color")))
        assertEquals(30 * 1.2, name.getDouble("size"), 1e-4)
        // After Add the callback received an empty string.
        assertEquals("", next)
    }

    @Test fun captionHookLookAndAccentStylePresetWordsColoursAndAnimation() {
        val m = clip(); val cap = m.of("captions")!!; val hook = m.of("hook")!!
        rule.show(m) {
            Column {
                Row { CaptionTrayHooksRow(m, hook) }
                Row { CaptionStyleRow(m, cap) }
                Row { CaptionTrayStyleRow(cap, m, m.capStyle()) }
                Row { CaptionAnimRow(EdData.CAP_ANIMS.toList().take(4), cap, m.capStyle(), Overlay.composeFamily(null), m) }
            }
        }
        // The first "Pick a colour" belongs to the hook row, so its swatch sets the hook accent.
        tap("Neon glow")
        rule.onAllNodesWithContentDescription("Pick a colour")[0].performClick(); rule.onNodeWithContentDescription("#2ee6c8").performClick()
        assertEquals("neon", hook.getString("look")); assertEquals("#2ee6c8", hook.getString("accent"))
        tap("Clean")
        // The Clean style drops any custom caption colour.
        assertEquals("clean", cap.getString("style")); assertFalse(cap.has("color"))
        // "1" sets one word per caption.
        tap("1")
        assertEquals(1, cap.getInt("words"))
        // The third picker is the highlight colour. It is written to both the captions layer and
        // the shared caption style.
        rule.onAllNodesWithContentDescription("Pick a colour")[2].performClick(); rule.onNodeWithContentDescription("#ffe11a").performClick()
        assertEquals("#ffe11a", cap.getString("hi")); assertEquals("#ffe11a", m.capStyle().getString("hi"))
        // The reset button removes the highlight key instead of writing a default.
        tap("↺")
        assertFalse(cap.has("hi"))
        tap("Karaoke fill")
        assertEquals("karaoke", cap.getString("anim"))
    }
}
