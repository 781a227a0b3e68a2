/*
 * Holds the editing state of one clip: its scene JSON of layers and background, trim start and
 * end, cut ranges, hook text and caption words, with Compose state for values the UI reads. After
 * each change commit serializes scene, trim, cuts and hook into a string pushed onto a history
 * capped at 80 entries; undo, redo and restoreSnap rebuild those fields from such a string,
 * replacing scene with a new object and leaving words untouched. Time-based helpers such as
 * visible, cropAt and groupAt answer what shows at a given time, bounds and primsBounds give layer
 * boxes in the 1080×1920 canvas space, and payload builds the JSON to save.
 */
package com.briravio.chipper.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Canvas width and height in layer units; addThird centres new lower thirds across W.
 */
const val W = 1080f
const val H = 1920f

class EdModel(val clip: JSONObject, val styles: JSONObject) {
    /**
     * Only decides whether payload includes the words array; nothing here sets it.
     */
    var wordsDirty = false
    val name: String = clip.optString("name")

    /**
     * When the clip already has a scene, that same object is edited until the first undo or
     * restore replaces it with a parsed copy.
     */
    var scene: JSONObject = clip.optJSONObject("scene") ?: JSONObject().put("layers", JSONArray())
    /**
     * Each entry is [start, end, text]; non-array entries are skipped, and missing numbers become
     * NaN through optDouble.
     */
    val words: MutableList<Word> = clip.optJSONArray("words")?.let {
        ArrayList<Word>().apply {
            for (i in 0 until it.length()) it.optJSONArray(i)?.let { w -> add(Word(w.optDouble(0), w.optDouble(1), w.optString(2))) }
        }
    } ?: ArrayList()

    // timeline
    var start by mutableStateOf(clip.optDouble("trim_start", 0.0))
    var end by mutableStateOf(clip.optDouble("trim_end", 0.0))
    var dur by mutableStateOf(0.0)
    /**
     * Pairs of (from, to) kept in the order they were added; payload sorts them by start, snap
     * does not.
     */
    val cuts: MutableList<Pair<Double, Double>> = clip.optJSONArray("cuts")?.let {
        ArrayList<Pair<Double, Double>>().apply {
            for (i in 0 until it.length()) it.optJSONArray(i)?.let { c -> add(c.optDouble(0) to c.optDouble(1)) }
        }
    } ?: ArrayList()
    var cutA by mutableStateOf<Double?>(null)
    var hook by mutableStateOf(clip.optString("hook"))

    // selection / undo / save
    var sel by mutableStateOf<String?>(null)
    var rev by mutableIntStateOf(0)
    var dirty by mutableStateOf(false)
    /**
     * Source size in pixels used by fitCrop, 1920×1080 until set.
     */
    var srcW = 1920; var srcH = 1080
    var cfg by mutableStateOf(JSONObject())
    val imgAr = HashMap<String, Float>()
    private val hist = ArrayList<String>(); private var hi = -1

    val defaults: JSONObject get() = cfg.optJSONObject("defaults") ?: JSONObject()

    /**
     * A trim end not after the start is reset to 0; the default background is added before the
     * baseline commit so undo never goes back to a scene without bg, and commit(false) keeps dirty
     * false.
     */
    init {
        if (end <= start) end = 0.0
        if (!scene.has("bg")) scene.put("bg", JSONObject().put("type", "blur").put("color", "#111318").put("dim", 0.25).put("blur", 14))
        commit(false)
    }

    /**
     * Because cuts are written in their stored order, reordering the same cuts yields a different
     * string and therefore a new undo step.
     */
    private fun snap(): String {
        val cl = JSONArray(cuts.map { JSONArray(listOf(it.first, it.second)) })
        return JSONObject().put("scene", JSONObject(scene.toString())).put("start", start).put("end", end).put("cuts", cl).put("hook", hook).toString()
    }
    fun commit(mark: Boolean = true) {
        val s = snap()
        // An unchanged state adds no entry and, unlike CoverModel.commit, does not bump rev
        // either.
        if (hi >= 0 && hist[hi] == s) return
        while (hist.size > hi + 1) hist.removeAt(hist.size - 1)
        hist.add(s); if (hist.size > 80) hist.removeAt(0); hi = hist.size - 1
        // Only the dirty flag depends on mark; rev++ is a separate statement and always runs.
        if (mark) dirty = true; rev++
    }
    fun snapshot() = snap()
    /**
     * Applies a snapshot from snapshot() without touching the undo history or the dirty flag.
     */
    fun restoreSnap(s: String) {
        val o = JSONObject(s); scene = o.getJSONObject("scene"); start = o.getDouble("start"); end = o.getDouble("end"); hook = o.optString("hook")
        cuts.clear(); val ca = o.getJSONArray("cuts"); for (i in 0 until ca.length()) ca.getJSONArray(i).let { cuts.add(it.getDouble(0) to it.getDouble(1)) }
        if (selected() == null) sel = null; rev++
    }
    val canUndo get() = hi > 0; val canRedo get() = hi < hist.size - 1
    /**
     * hi moves before restore reads it, so the restored entry is the new current one.
     */
    fun undo() { if (canUndo) { hi--; restore(hi) } }
    fun redo() { if (canRedo) { hi++; restore(hi) } }
    private fun restore(i: Int) {
        val o = JSONObject(hist[i]); scene = o.getJSONObject("scene"); start = o.getDouble("start"); end = o.getDouble("end"); hook = o.optString("hook")
        cuts.clear(); val ca = o.getJSONArray("cuts"); for (k in 0 until ca.length()) ca.getJSONArray(k).let { cuts.add(it.getDouble(0) to it.getDouble(1)) }
        if (selected() == null) sel = null; dirty = true; rev++
    }

    /**
     * Never below 0.5 seconds: start 2.0 and end 2.3 give 0.5.
     */
    fun len() = max(0.5, end - start)
    fun layers(): JSONArray = scene.optJSONArray("layers") ?: JSONArray().also { scene.put("layers", it) }
    /**
     * getJSONObject throws if an entry in layers is not an object.
     */
    fun list(): List<JSONObject> = layers().let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    fun byId(id: String?) = list().firstOrNull { it.optString("id") == id }
    fun selected() = byId(sel)
    fun of(kind: String) = list().firstOrNull { it.optString("kind") == kind }
    // background layers first, then the rest, each in list order
    fun order(): List<JSONObject> {
        val all = list()
        return all.filter { BACK.contains(it.optString("kind")) } + all.filter { !BACK.contains(it.optString("kind")) }
    }
    /**
     * For live changes such as drags that should redraw and mark unsaved without a history step; a
     * later commit records them.
     */
    fun touch() { rev++; dirty = true }

    /**
     * tRel is time from the trim start, the same base addThird uses when it stores start as
     * playhead minus start.
     */
    fun visible(l: JSONObject, tRel: Double): Boolean {
        if (l.optBoolean("hidden")) return false
        return when (l.optString("kind")) {
            "video", "captions" -> true
            "hook" -> tRel < l.optDouble("secs", 3.5)
            "image", "text" -> {
                val a = l.optDouble("start", 0.0); val b = l.optDouble("end", 0.0)
                // An end of 0 or less keeps the layer shown until the clip ends.
                tRel >= a && (b <= 0.0 || tRel <= b)
            }
            "third" -> {
                val t0 = l.optDouble("start", 0.0); val dd = l.optDouble("dur", 0.0)
                // With from_end the layer covers the last dur seconds of len(): len 20 and dur 4
                // show it from 16 on.
                if (l.optBoolean("from_end")) tRel >= len() - dd else tRel >= t0 && (dd <= 0 || tRel <= t0 + dd)
            }
            else -> true
        }
    }
    // cut containing t, or null
    fun inCut(t: Double) = cuts.firstOrNull { t >= it.first && t < it.second }

    // pan/zoom keyframes: eased pan between neighbours (cuts jump). → x y w h
    fun cropAt(l: JSONObject, t: Double): DoubleArray {
        // Crop is [x, y, w, h] as fractions of the source; a missing crop means the whole frame.
        val c = l.optJSONArray("crop")?.let { doubleArrayOf(it.optDouble(0), it.optDouble(1), it.optDouble(2), it.optDouble(3)) }
            ?: doubleArrayOf(0.0, 0.0, 1.0, 1.0)
        // Without keyframes the stored crop is returned unclamped.
        val ka = l.optJSONArray("keys") ?: return c
        if (ka.length() == 0) return c
        val ks = (0 until ka.length()).map { ka.getJSONArray(it) }.sortedBy { it.getDouble(0) }
        // Keys are [t, x, y, w, h] or shorter; any key without five entries keeps the base crop's
        // width and height.
        fun kv(k: JSONArray) = doubleArrayOf(k.getDouble(1), k.getDouble(2), if (k.length() == 5) k.getDouble(3) else c[2], if (k.length() == 5) k.getDouble(4) else c[3])
        val v = when {
            t <= ks.first().getDouble(0) -> kv(ks.first())
            t >= ks.last().getDouble(0) -> kv(ks.last())
            else -> {
                // Finds the segment holding t, capped so ks[i + 1] exists: for keys at 0, 2 and 5
                // with t = 3 it stops at i = 1, the 2–5 segment.
                var i = 0; while (i < ks.size - 2 && t >= ks[i + 1].getDouble(0)) i++
                val a = kv(ks[i]); val b = kv(ks[i + 1])
                // Mode "cut" holds the earlier key until the next one instead of panning.
                if (l.optString("kmode") == "cut") a else {
                    // The 0.01 floor guards keys sharing a time; for t = 3 between 2 and 5, p =
                    // 1/3 and smoothstep gives about 0.26.
                    val p = ((t - ks[i].getDouble(0)) / max(0.01, ks[i + 1].getDouble(0) - ks[i].getDouble(0))).coerceIn(0.0, 1.0)
                    val e = smooth(p); DoubleArray(4) { a[it] + (b[it] - a[it]) * e }
                }
            }
        }
        // Width and height stay within 0.02–1, and x and y are clamped so the rectangle stays
        // inside the unit square.
        val w = v[2].coerceIn(0.02, 1.0); val h = v[3].coerceIn(0.02, 1.0)
        return doubleArrayOf(v[0].coerceIn(0.0, 1.0 - w), v[1].coerceIn(0.0, 1.0 - h), w, h)
    }
    // biggest clean 9:16 crop of the source centred on the current pan
    fun fitCrop(l: JSONObject) {
        val c = l.optJSONArray("crop")?.let { doubleArrayOf(it.optDouble(0), it.optDouble(1), it.optDouble(2), it.optDouble(3)) }
            ?: doubleArrayOf(0.0, 0.0, 1.0, 1.0)
        // Target aspect ratio taken from the layer, 1080/1920 = 0.5625 by default.
        val ar = l.optDouble("w", 1080.0) / max(1.0, l.optDouble("h", 1920.0))
        val scale = c[2]
        // Keeps the current width fraction as the zoom: with a 1920×1080 source and full width,
        // the 9:16 height of 3413 exceeds 1080, so it becomes 1080 by 607.5, i.e. fractions 0.316
        // by 1.
        var cw = srcW * scale; var chh = cw / ar
        if (chh > srcH) { chh = srcH.toDouble(); cw = chh * ar }
        if (cw > srcW) { cw = srcW.toDouble(); chh = cw / ar }
        val pw = cw / srcW; val ph = chh / srcH
        val cx = c[0] + c[2] / 2; val cy = c[1] + c[3] / 2
        // Writes the new crop directly without committing.
        l.put("crop", JSONArray(doubleArrayOf((cx - pw / 2).coerceIn(0.0, 1 - pw), (cy - ph / 2).coerceIn(0.0, 1 - ph), pw, ph).toList()))
    }
    /**
     * Needs an existing crop array, as getJSONArray throws otherwise; time is rounded to 0.01 s
     * and a key within 0.15 s of t is replaced rather than added.
     */
    fun setKey(l: JSONObject, t: Double) {
        val ka = l.optJSONArray("keys") ?: JSONArray().also { l.put("keys", it) }
        val c = l.getJSONArray("crop")
        val k = JSONArray(listOf(Math.round(t * 100) / 100.0, c.getDouble(0), c.getDouble(1), c.getDouble(2), c.getDouble(3)))
        for (i in 0 until ka.length()) if (abs(ka.getJSONArray(i).getDouble(0) - t) < 0.15) { ka.put(i, k); return }
        // New keys are appended unsorted; cropAt sorts them on every call.
        ka.put(k)
    }

    // caption style = base style + per-track overrides
    fun capStyle(): JSONObject {
        val t = of("captions")
        // A missing or unknown style name falls back to "tiktok", then to an empty style.
        val o = styles.optJSONObject(t?.optString("style") ?: "tiktok") ?: styles.optJSONObject("tiktok") ?: JSONObject()
        // Copied so the overrides never alter the shared styles object.
        val s = JSONObject(o.toString())
        if (t != null) {
            if (t.optString("color").isNotEmpty()) s.put("color", t.optString("color"))
            if (t.optString("hi").isNotEmpty()) s.put("hi", t.optString("hi"))
            if (t.optInt("words") > 0) s.put("words", t.optInt("words"))
            if (t.optString("font").isNotEmpty()) s.put("font", t.optString("font"))
            // Applied after the words override, so "onebyone" always wins with one word per group.
            if (t.optString("anim") == "onebyone") s.put("words", 1)
        }
        return s
    }
    // caption grouping (word-index groups)
    fun groups(): List<List<Int>> {
        // Recomputed on every call, including each groupAt lookup.
        val perGroup = capStyle().optInt("words", 3).coerceAtLeast(1)
        val g = ArrayList<MutableList<Int>>()
        var cur = ArrayList<Int>()
        for ((i,w) in words.withIndex()) {
            val prev = cur.lastOrNull()?.let { words[it] }
            // A new group starts when the current one is full, when the gap since the previous
            // word exceeds 0.6 s, or after a word ending in . ! or ?; "Hi." then "there" therefore
            // land in separate groups.
            if (cur.isNotEmpty() && (cur.size >= perGroup || w.a - prev!!.b > 0.6 || Regex("[.!?]$").containsMatchIn(prev!!.t))) {
                g.add(cur); cur = ArrayList()
            }
            cur.add(i)
        }
        if (cur.isNotEmpty()) g.add(cur)
        return g
    }
    /**
     * A group stays active 0.15 s past its last word; the first matching group wins.
     */
    fun groupAt(t: Double): List<Int>? = groups().firstOrNull { t >= words[it.first()].a && t <= words[it.last()].b + 0.15 }

    // logical bounds of a layer: x, y, w, h
    fun bounds(l: JSONObject, imgAr: Float = 1f): FloatArray = when (l.optString("kind")) {
        "image" -> {
            // Image and text boxes are centred on x and y: an uncropped image 300 wide with aspect
            // 1.5 is 200 high.
            val w = l.optDouble("w", 300.0).toFloat(); val cr = l.optJSONArray("crop")
            val aw = cr?.optDouble(2, 1.0)?.toFloat() ?: 1f; val ah = cr?.optDouble(3, 1.0)?.toFloat() ?: 1f
            val h = ah * w / aw / imgAr
            floatArrayOf(l.optDouble("x").toFloat() - w / 2, l.optDouble("y").toFloat() - h / 2, w, h)
        }
        "text" -> {
            val f = l.optDouble("size", 70.0).toFloat(); val s = l.optString("text")
            val maxLen = s.split("\n").maxOf { it.length }
            // Estimates 0.6 em per character of the longest line plus one character, capped at
            // 1000, and 1.25 em per line: size 70 "Hello" gives 252 by 87.5.
            val w = min(1000f, maxLen * f * .6f + f * .6f); val h = s.split("\n").size * f * 1.25f
            floatArrayOf(l.optDouble("x").toFloat() - w / 2, l.optDouble("y").toFloat() - h / 2, w, h)
        }
        "captions" -> { val f = (capStyle().optDouble("size", 90.0) * l.optDouble("scale", 1.0)).toFloat(); floatArrayOf(60f, l.optDouble("y").toFloat() - f * 1.2f, 960f, f * 2.4f) }
        "hook" -> { val f = (84 * l.optDouble("scale", 1.0)).toFloat(); floatArrayOf(90f, l.optDouble("y").toFloat() - f * 1.2f, 900f, f * 2.4f) }
        "third" -> { val b = primsBox(l); val s = l.optDouble("scale", 1.0).toFloat(); floatArrayOf(l.optDouble("x").toFloat() + b[0] * s, l.optDouble("y").toFloat() + b[1] * s, b[2] * s, b[3] * s) }
        "video" -> floatArrayOf(l.optDouble("x").toFloat(), l.optDouble("y").toFloat(), l.optDouble("w", 1080.0).toFloat(), l.optDouble("h", 1920.0).toFloat())
        else -> floatArrayOf(0f, 0f, 100f, 100f)
    }
    fun primsBox(l: JSONObject): FloatArray = primsBounds(l)
    /**
     * Adds a lower third drawn by [prims] at the [playhead], shown for [dur] seconds with [anim],
     * then selects it and commits.
     */
    fun addThird(prims: JSONArray, playhead: Double, dur: Double, anim: String, template: String,
                 platform: String, title: String, sub: String, topts: JSONObject) {
        // The template name is looked up each call; an unknown platform yields the text null in
        // the name and the accent #ff0000.
        val tpl = Thirds.TEMPLATES.toMap()[template] ?: "Lower third"
        val o = JSONObject().put("kind", "third").put("id", newId())
            .put("name", "$tpl (${Thirds.PLATFORMS[platform]?.label})")
            .put("template", template).put("platform", platform)
            .put("title", title).put("sub", sub)
            .put("accent", Thirds.PLATFORMS[platform]?.color ?: "#ff0000")
            .put("prims", prims).put("scale", 1)
            .put("start", Math.round(max(0.0, playhead - start) * 10) / 10.0)
            .put("dur", dur).put("anim", anim)
            .put("topts", topts)
        val box = primsBox(o)
        // Centred horizontally on the prims box width at a fixed y of 1500.
        o.put("x", Math.round((W - box[2]) / 2.0))
            .put("y", 1500)
        layers().put(o)
        sel = o.optString("id")
        commit()
    }

    /**
     * Seven characters chosen at random from 36 letters and digits.
     */
    fun newId(): String { val c = "abcdefghijklmnopqrstuvwxyz0123456789"; return (1..7).map { c.random() }.joinToString("") }
    fun payload(): JSONObject {
        // The scene is put by reference; cuts go out sorted by start, and words only when
        // wordsDirty is set.
        val p = JSONObject().put("scene", scene).put("trim_start", start).put("trim_end", end).put("hook", hook)
            .put("cuts", JSONArray(cuts.sortedBy { it.first }.map { JSONArray(listOf(it.first, it.second)) }))
        if (wordsDirty) p.put("words", JSONArray(words.map { JSONArray(listOf(it.a, it.b, it.t)) }))
        return p
    }
    // smoothstep easing
    private fun smooth(u: Double) = u * u * (3 - 2 * u)
    companion object {
        // Kinds that order() draws beneath all other layers.
        val BACK = setOf("video", "image")
        // Unions primitive extents in layer units: "rr" as rectangles, "poly" by its points,
        // anything else as text about 0.6 em per character wide and one em tall around y.
        fun primsBounds(l: JSONObject): FloatArray {
            val pa = l.optJSONArray("prims") ?: return floatArrayOf(0f, 0f, 300f, 100f)
            var x0 = 1e9f; var y0 = 1e9f; var x1 = -1e9f; var y1 = -1e9f
            for (i in 0 until pa.length()) {
                val p = pa.getJSONObject(i); val t = p.optString("t")
                if (t == "rr") { val x = p.optDouble("x").toFloat(); val y = p.optDouble("y").toFloat(); x0 = min(x0, x); y0 = min(y0, y); x1 = max(x1, x + p.optDouble("w").toFloat()); y1 = max(y1, y + p.optDouble("h").toFloat()) }
                else if (t == "poly") p.optJSONArray("pts")?.let { a -> for (k in 0 until a.length()) { val v = a.getJSONArray(k); x0 = min(x0, v.getDouble(0).toFloat()); x1 = max(x1, v.getDouble(0).toFloat()); y0 = min(y0, v.getDouble(1).toFloat()); y1 = max(y1, v.getDouble(1).toFloat()) } }
                else { val x = p.optDouble("x").toFloat(); val y = p.optDouble("y").toFloat(); val f = p.optDouble("size", 30.0).toFloat(); x0 = min(x0, x); x1 = max(x1, x + p.optString("text").length * f * .6f); y0 = min(y0, y - f / 2); y1 = max(y1, y + f / 2) }
            }
            // x0 > x1 means nothing widened the box, as with an empty list, so the default 300×100
            // box is used.
            return if (x0 > x1) floatArrayOf(0f, 0f, 300f, 100f) else floatArrayOf(x0, y0, x1 - x0, y1 - y0)
        }
    }
}
