/*
 * Checks EdModel's pure rules and Thirds.build with no screen. It covers snapshots for undo and
 * redo, cut ranges and the saved payload, caption word groups, crop keyframes, and lower-third
 * sizes and defaults. Most models come from clip(), trimmed to 10..40 s with the tiktok caption
 * style of three words a group.
 */
package com.briravio.chipper.editor

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EdRulesTest {
    /**
     * Three commits make only two undo steps, because the last one changes nothing. One undo
     * returns to the loop-only state, a second to the start, and a third does nothing. A fresh
     * commit after redo drops the redo stack.
     */
    @Test fun undoAndRedoWalkTheCommittedSnapshots() {
        val m = clip()
        assertFalse(m.canUndo)
        m.scene.put("loop", true); m.commit()
        m.hook = "New hook"; m.cuts += 1.0 to 2.0; m.commit()
        m.commit()
        m.undo()
        assertEquals("He did it", m.hook); assertTrue(m.cuts.isEmpty()); assertTrue(m.scene.getBoolean("loop"))
        m.undo()
        assertFalse(m.scene.has("loop")); assertFalse(m.canUndo)
        m.undo()
        m.redo()
        assertTrue(m.scene.getBoolean("loop")); assertTrue(m.canRedo)
        m.start = 12.0; m.commit()
        assertFalse(m.canRedo)
        m.undo()
        assertEquals(10.0, m.start, 0.0)
    }

    @Test fun cutsTakeTheirStartButNotTheirEndAndSaveInOrder() {
        // A trim_end below trim_start reads as end 0.0. Cuts hold their start but not their end,
        // so 6.0 is inside [6,7] and 7.0 is not. payload() sorts the cuts and leaves words out
        // until wordsDirty is set.
        val m = EdModel(JSONObject("""{"trim_start":5,"trim_end":3,"cuts":[[8,9],[6,7]],"words":[[5,6,"hi"]]}"""), JSONObject())
        assertEquals(0.0, m.end, 0.0)
        assertEquals(6.0 to 7.0, m.inCut(6.0)); assertNull(m.inCut(7.0)); assertEquals(8.0 to 9.0, m.inCut(8.99))
        val p = m.payload()
        assertEquals("[[6,7],[8,9]]", p.getJSONArray("cuts").toString().replace(".0", ""))
        assertFalse(p.has("words"))
        m.wordsDirty = true
        assertEquals("hi", m.payload().getJSONArray("words").getJSONArray(0).getString(2))
    }

    @Test fun captionWordsGroupBySizePauseAndSentenceEnd() {
        // With three words a group, three. closes the first group at its sentence end. four stands
        // alone because five starts 0.8 s after it ends; five to seven then fill a group and eight
        // is left over. groupAt(11.1), 0.1 s after four ends, still finds its group, while 11.2
        // finds none.
        val m = clip(words = """[[10,10.2,"one"],[10.3,10.5,"two"],[10.6,10.8,"three."],[10.9,11,"four"],
            [11.8,12,"five"],[12.1,12.2,"six"],[12.3,12.4,"seven"],[12.5,12.6,"eight"]]""")
        assertEquals(listOf(listOf(0, 1, 2), listOf(3), listOf(4, 5, 6), listOf(7)), m.groups())
        assertEquals(listOf(3), m.groupAt(11.1)); assertNull(m.groupAt(11.2))
        val cap = m.of("captions")!!
        // At two words a group, words 0 and 1 pair up and the sentence end leaves 2 alone;
        // onebyone gives each of the eight words its own group.
        cap.put("words", 2)
        assertEquals(listOf(listOf(0, 1), listOf(2), listOf(3), listOf(4, 5), listOf(6, 7)), m.groups())
        cap.put("anim", "onebyone")
        assertEquals(8, m.groups().size)
    }

    @Test fun cropKeysEaseBetweenNeighboursJumpInCutModeAndStayInside() {
        val m = clip()
        // Keys are [time, x, y, w, h] and are given out of order. Before the first key the crop is
        // the 2 s key's, and after the last it is the 4 s key's. Between them x eases from 0 to
        // 0.5: halfway, at 3 s, it is 0.25. A quarter of the way, at 2.5 s, it is 0.5 × 0.15625,
        // the value of 3u² − 2u³ at u = 0.25.
        val l = JSONObject().put("crop", JSONArray("[0,0,1,1]")).put("keys", JSONArray("[[4,0.5,0.5,0.5,0.5],[2,0,0,0.5,0.5]]"))
        assertArrayEquals(doubleArrayOf(0.0, 0.0, 0.5, 0.5), m.cropAt(l, 1.0), 1e-9)
        assertArrayEquals(doubleArrayOf(0.5, 0.5, 0.5, 0.5), m.cropAt(l, 9.0), 1e-9)
        assertEquals(0.25, m.cropAt(l, 3.0)[0], 1e-9)
        assertEquals(0.078125, m.cropAt(l, 2.5)[0], 1e-9)
        // In cut mode the earlier key holds until the next one, so at 3.9 s x is still 0.
        l.put("kmode", "cut")
        assertEquals(0.0, m.cropAt(l, 3.9)[0], 1e-9)
        // A key with only x and y takes w and h from crop, and each result is kept inside the
        // frame. x 0.9 with width 0.5 comes back as 0.5, y 0.9 with height 0.3 as 0.7, and width
        // 0.01 as 0.02.
        l.put("keys", JSONArray("[[0,0.9,0.9],[1,0.9,0.9,0.01,0.3]]")).put("crop", JSONArray("[0,0,0.5,0.5]"))
        assertArrayEquals(doubleArrayOf(0.5, 0.5, 0.5, 0.5), m.cropAt(l, 0.0), 1e-9)
        assertArrayEquals(doubleArrayOf(0.9, 0.7, 0.02, 0.3), m.cropAt(l, 1.0), 1e-9)
        // Setting a key at 1.1 s, 0.1 s from the key at 1 s, moves that key instead of adding a
        // third.
        m.setKey(l, 1.1)
        assertEquals(2, l.getJSONArray("keys").length())
        assertEquals(1.1, l.getJSONArray("keys").getJSONArray(1).getDouble(0), 1e-9)
    }

    @Test fun lowerThirdsClampTheirSizeAndFillInBlanks() {
        fun texts(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }.filter { it.getString("t") == "text" }
        // size scales the base 38 and is clamped: 2.0 gives 38 × 1.6 and 0.0 gives 38 × 0.6.
        val big = texts(Thirds.build("darkpill", "Me", "", "youtube", size = 2.0)).last()
        assertEquals(38 * 1.6, big.getDouble("size"), 1e-9)
        assertEquals(38 * 0.6, texts(Thirds.build("darkpill", "Me", "", "youtube", size = 0.0)).last().getDouble("size"), 1e-9)
        // A blank title and name are filled in. With platform myspace the call-out reads FIND ME
        // ON YOUTUBE, and the second element's bc is #ff0000.
        val slant = Thirds.build("slant", "", "", "myspace")
        assertEquals(listOf("X", "FIND ME ON YOUTUBE", "@yourusername"), texts(slant).map { it.getString("text") })
        assertEquals("#ff0000", slant.getJSONObject(1).getString("bc"))
    }
}
