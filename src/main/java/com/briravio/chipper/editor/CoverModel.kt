/*
 * Holds a cover design as a mutable JSON document of layers and a background, with Compose state
 * for the selected layer id, a crop flag and a revision counter. Edits change the JSON in place
 * and then call commit, which serializes the whole document into an undo list capped at 80 entries
 * and bumps rev so Compose readers of rev refresh. Undo and redo parse a stored string into a new
 * d, so JSONObject references taken before then no longer belong to the document. Hit testing
 * converts a point into a layer's rotated frame and checks it against CoverDraw.size with a
 * 10-unit margin, topmost layer first.
 */
package com.briravio.chipper.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.briravio.chipper.net.objects
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class CoverModel(d0: JSONObject) {
    var d = d0
    var sel by mutableStateOf<String?>(null)
    var crop by mutableStateOf(false)
    var rev by mutableIntStateOf(0)
    /**
     * Raised only once history holds more than one entry, so the first commit, which records the
     * starting state, leaves it false.
     */
    var dirty = false
    private val hist = mutableListOf<String>()
    /**
     * Index of the current snapshot in hist; -1 until the first commit, 0 for the baseline.
     */
    private var hi = -1

    /**
     * Creates and attaches an empty array when missing, so later puts land inside d.
     */
    fun layers(): JSONArray = d.optJSONArray("layers") ?: JSONArray().also { d.put("layers", it) }
    fun list(): List<JSONObject> = layers().objects()
    fun selected(): JSONObject? = list().firstOrNull { it.optString("id") == sel }
    fun bg(): JSONObject =
        d.optJSONObject("bg") ?: CoverDraw.defaults().getJSONObject("bg").also { d.put("bg", it) }

    fun touch() { rev++ }
    fun commit() {
        val s = d.toString()
        if (hi >= 0 && hist[hi] == s) { rev++; return }   // no-op gesture isn't an undo step
        // Committing after an undo discards every snapshot beyond hi, so redo is lost once a new
        // edit is made.
        while (hist.size > hi + 1) hist.removeAt(hist.size - 1)
        hist.add(s)
        // Dropping the oldest entry shifts every index down, which is why hi is recomputed from
        // the size afterwards.
        if (hist.size > 80) hist.removeAt(0)
        hi = hist.size - 1
        if (hist.size > 1) dirty = true
        rev++
    }
    val canUndo get() = hi > 0
    val canRedo get() = hi < hist.size - 1
    private fun restore(i: Int) {
        hi = i; d = JSONObject(hist[i])
        // The restored document may lack the selected id, so selection and crop mode are cleared
        // instead of pointing at nothing.
        if (selected() == null) { sel = null; crop = false }
        dirty = true; rev++
    }
    fun undo() { if (canUndo) restore(hi - 1) }
    fun redo() { if (canRedo) restore(hi + 1) }

    // canvas functions
    fun add(l: JSONObject) { layers().put(l); sel = l.optString("id"); crop = false; commit() }
    fun remove(l: JSONObject) {
        // Matches by identity or by id, so any other entry sharing the removed layer's id is
        // dropped as well.
        val a = JSONArray(); list().filter { it !== l && it.optString("id") != l.optString("id") }.forEach { a.put(it) }
        d.put("layers", a); sel = null; crop = false; commit()
    }
    fun move(l: JSONObject, by: Int) {
        val arr = list().toMutableList()
        val i = arr.indexOfFirst { it.optString("id") == l.optString("id") }
        // Clamped to the list ends: with three layers, moving index 2 by +1 gives 2 again and
        // nothing is committed.
        val n = (i + by).coerceIn(0, arr.size - 1)
        if (i >= 0 && i != n) {
            arr.add(n, arr.removeAt(i))
            val a = JSONArray(); arr.forEach { a.put(it) }; d.put("layers", a); commit()
        }
    }
    /**
     * Turns a canvas point into the layer's unrotated frame around its centre: with rot 90, a
     * point 10 units right of the centre becomes (0, -10).
     */
    fun local(l: JSONObject, x: Float, y: Float): FloatArray {
        val r = -(l.optDouble("rot", 0.0) * PI / 180).toFloat()
        val dx = x - l.optDouble("x").toFloat(); val dy = y - l.optDouble("y").toFloat()
        return floatArrayOf(dx * cos(r) - dy * sin(r), dx * sin(r) + dy * cos(r))
    }
    /**
     * Searches from the end of the list, so a later layer wins over an earlier one at the same
     * point; hidden layers never match.
     */
    fun hit(x: Float, y: Float): JSONObject? = list().asReversed().firstOrNull { l ->
        if (l.optBoolean("hidden")) return@firstOrNull false
        val s = CoverDraw.size(l); val p = local(l, x, y)
        abs(p[0]) <= s[0] / 2 + 10 && abs(p[1]) <= s[1] / 2 + 10
    }
    /**
     * Changes values only and commits nothing, so the caller must commit or touch; photos clamp w
     * and h separately, so hitting one bound changes the aspect ratio.
     */
    fun scale(l: JSONObject, f: Float) {
        if (l.optString("kind") == "photo") {
            l.put("w", (l.optDouble("w") * f).coerceIn(60.0, 3000.0))
            l.put("h", (l.optDouble("h") * f).coerceIn(60.0, 4000.0))
        } else l.put("size", (l.optDouble("size", 120.0) * f).coerceIn(20.0, 1000.0))
    }
}
