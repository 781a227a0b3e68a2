/*
 * Renders an editing model's overlay layers onto an Android Canvas for a 9:16 frame, with [k]
 * converting frame units to canvas pixels. draw walks the visible layers in model order and sends
 * each to a painter chosen by its "kind" (captions, image, hook, text or primitives), then adds an
 * optional progress bar and a selection frame on top. Every painter shares the same two Paint
 * objects, so each one sets the typeface, size, alignment, color and alpha it needs before
 * drawing, and several reset alpha afterwards. The face and color helpers turn layer JSON strings
 * into typefaces and colors, falling back to defaults.
 */
package com.briravio.chipper.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface

import androidx.compose.ui.text.font.FontFamily

import org.json.JSONObject

/** Draws the overlay stack onto a canvas, with word captions synced to the cut ([EdModel.groupAt]). */
object Overlay {
    /**
     * Shared fill paint. Typeface, size and alignment carry over between calls, so each painter
     * must set them itself.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeJoin = Paint.Join.ROUND }
    /**
     * Keyed by the name followed by the bold flag, e.g. "Oswaldfalse", or "true" for a null name
     * in bold.
     */
    private val faces = HashMap<String, Typeface>()
    /**
     * Keyed by Typeface instance. This works only because face returns the same cached instance
     * for repeated requests.
     */
    private val families = HashMap<Typeface, FontFamily>()

    fun face(name: String?, bold: Boolean = true): Typeface {
        // A font found in FontCache is returned as is and ignores the bold flag.
        FontCache.get(name)?.let { return it }
        val key = (name ?: "") + bold
        faces[key]?.let { return it }
        val n = (name ?: "").lowercase()
        // Substrings are tested in order. A name with "serif" but not "sans" gets serif; "mono" or
        // "courier" gets monospace; "Oswald" gets condensed. Anything else, including an empty or
        // null name, gets sans-serif-black.
        val fam = when {
            "serif" in n && "sans" !in n -> "serif"
            "mono" in n || "courier" in n -> "monospace"
            "condensed" in n || "bebas" in n || "anton" in n || "oswald" in n || "impact" in n -> "sans-serif-condensed"
            else -> "sans-serif-black"
        }
        // Storing the result lets later calls return the identical instance, which composeFamily's
        // cache depends on.
        return Typeface.create(fam, if (bold) Typeface.BOLD else Typeface.NORMAL).also { faces[key] = it }
    }

    /** The same face as a Compose [FontFamily], cached per typeface. */
    fun composeFamily(name: String?): FontFamily {
        val tf = face(name)
        // face caches by name, so repeated calls with the same name hit the same FontFamily.
        return families.getOrPut(tf) { FontFamily(tf) }
    }

    /** #RGB/#RRGGBB or ASS &HAABBGGRR → opaque color; [def] when unparseable. */
    fun color(s: String?, def: Int): Int = try {
        val t = (s ?: "").trim()
        when {
            // Short form "#abc" doubles each digit, giving "#aabbcc".
            t.startsWith("#") && t.length == 4 -> Color.parseColor("#" + t.drop(1).map { "$it$it" }.joinToString(""))
            // Any other "#" string goes to parseColor. Malformed input throws and falls through to
            // def.
            t.startsWith("#") -> Color.parseColor(t)
            // In the "&HAABBGGRR" layout, chars 4–6 are blue, 6–8 green and 8–10 red. For
            // "&H00FF8000" that gives rgb(0x00, 0x80, 0xFF). The alpha pair at 2–4 is skipped, so
            // the result is opaque.
            t.startsWith("&H") && t.length >= 10 -> {
                val a = t.substring(4, 6).toInt(16); val b = t.substring(6, 8).toInt(16); val g = t.substring(8, 10).toInt(16)
                Color.rgb(g, b, a)
            }
            else -> def
        }
    } catch (e: Exception) {
        // Any parse failure, such as non-hex digits in the ASS form, returns def.
        def
    }

    /** [tAbs] is an ABSOLUTE source time; overlays are range-local, captions absolute. [k] maps the 9:16
     *  coordinate space onto the canvas. Image layers come from [images] (filename → bitmap).
     *  [showSel] draws the selection frame. */
    fun draw(c: Canvas, m: EdModel, tAbs: Double, k: Float, images: Map<String, Bitmap>, showSel: Boolean) {
        // Layer visibility is tested with range-local time, but captions still receive the
        // absolute tAbs.
        val local = tAbs - m.start

        // Visible layers in model order.
        for (l in m.order()) {
            // Later layers in the order paint over earlier ones.
            if (!m.visible(l, local)) continue
            drawLayer(c, m, l, tAbs, k, images)
        }

        // Progress bar — range-relative position, spans the frame width.
        m.scene.optJSONObject("progress")?.takeIf { it.optBoolean("on") }?.let { p ->
            val h = p.optDouble("h", 12.0).toFloat() * k
            // Only "top" puts the bar at y=0. Any other value puts it flush with the bottom edge.
            val y = if (p.optString("pos") == "top") 0f else H * k - h
            fill.color = color(p.optString("color"), 0xFFFFD93D.toInt())
            // The fraction is clamped to 0..1, and the length is floored at 0.1 to avoid dividing
            // by zero. Example: local 5 s of a 20 s range fills a quarter of the width.
            val frac = (local / maxOf(0.1, m.len())).coerceIn(0.0, 1.0)
            c.drawRect(0f, y, (W * k * frac).toFloat(), y + h, fill)
        }

        // Drawn after every layer, so the frame sits on top.
        if (showSel) m.selected()?.let { sel ->
            val img = images[sel.optString("file")]
            // Uses the image's aspect ratio when the selection names a loaded bitmap, otherwise 1.
            // This gives the same bounds drawImage used.
            val ar = if (img != null) img.width.toFloat() / img.height else 1f
            val b = m.bounds(sel, ar)
            // The shared stroke is reset here because text painters leave other settings on it.
            stroke.color = 0xFF2EE6C8.toInt(); stroke.strokeWidth = 3f; stroke.pathEffect = null
            c.drawRect(b[0] * k, b[1] * k, (b[0] + b[2]) * k, (b[1] + b[3]) * k, stroke)
            fill.color = 0xFF2EE6C8.toInt()
            // The corner handle has a fixed 10 px radius that does not scale with k.
            c.drawCircle((b[0] + b[2]) * k, (b[1] + b[3]) * k, 10f, fill)
        }
    }

    /** Paints one overlay layer by its kind. [tAbs] is the absolute source time. */
    fun drawLayer(c: Canvas, m: EdModel, l: JSONObject, tAbs: Double, k: Float, images: Map<String, Bitmap>) {
        // Unknown kinds draw nothing, and image layers whose file is missing from [images] are
        // skipped. "third" receives range-local time rather than absolute time.
        when (l.optString("kind")) {
            "captions" -> drawCaptions(c, m, l, tAbs, k)
            "image" -> images[l.optString("file")]?.let { drawImage(c, m, l, it, k) }
            "hook" -> drawHook(c, m, l, k)
            "text" -> drawText(c, l, k)
            "third" -> drawPrims(c, l, k, tAbs - m.start)
            else -> Unit
        }
    }

    /** A representative absolute time inside [l]'s span. Captions use the first word at or after the
     *  range start; text, image and third layers sample up to 1.2 s in; anything else the range start. */
    fun stillTime(m: EdModel, l: JSONObject): Double = when (l.optString("kind")) {
        "captions" -> m.words.firstOrNull { it.a >= m.start }?.let { (it.a + it.b) / 2 } ?: m.start
        "text", "image", "third" -> m.start + l.optDouble("start", 0.0) + minOf(1.2, maxOf(0.0, (if (l.optString("kind") == "third") l.optDouble("dur", 3.0) else (l.optDouble("end", 0.0).takeIf { it > l.optDouble("start", 0.0) }?.minus(l.optDouble("start", 0.0)) ?: 3.0)) / 2))
        else -> m.start
    }

    private fun drawImage(c: Canvas, m: EdModel, l: JSONObject, bm: Bitmap, k: Float) {
        // bounds returns [x, y, w, h] in frame units, derived from the bitmap's aspect ratio.
        val b = m.bounds(l, bm.width.toFloat() / bm.height)
        // crop holds fractions [fx, fy, fw, fh] of the bitmap. For example, [0.25, 0, 0.5, 1] on a
        // 400×300 bitmap gives Rect(100, 0, 300, 300). A missing crop stays null, which draws the
        // whole bitmap.
        val crop = l.optJSONArray("crop")?.let {
            val fx = it.optDouble(0); val fy = it.optDouble(1); val fw = it.optDouble(2, 1.0); val fh = it.optDouble(3, 1.0)
            Rect((fx * bm.width).toInt(), (fy * bm.height).toInt(), ((fx + fw) * bm.width).toInt(), ((fy + fh) * bm.height).toInt())
        }
        val dst = RectF(b[0] * k, b[1] * k, (b[0] + b[2]) * k, (b[1] + b[3]) * k)
        // The save/restore pair keeps the shape clip limited to this image.
        c.save()
        val shape = l.optString("shape", "rect")
        if (shape != "rect") {
            val clip = Shapes.path(shape, dst.left, dst.top, dst.width(), dst.height(), l.optDouble("radius", 0.12).toFloat())
            c.clipPath(clip)
        }
        // An opacity of 0.5 gives alpha 127. Alpha is reset to 255 afterwards because fill is
        // shared.
        fill.alpha = (l.optDouble("opacity", 1.0) * 255).toInt()
        c.drawBitmap(bm, crop, dst, fill)
        fill.alpha = 255
        c.restore()
    }

    /** Shades the platform UI zones (top bar, side buttons, caption area) and labels them. */
    fun drawSafe(c: Canvas, k: Float) {
        // Translucent pink (alpha 0x38), so the video stays visible underneath.
        fill.color = 0x38FF3D6E
        c.drawRect(0f, 0f, W * k, 150 * k, fill)                // top bar
        c.drawRect(920 * k, 760 * k, W * k, 1520 * k, fill)     // right rail
        c.drawRect(0f, 1540 * k, W * k, H * k, fill)            // bottom caption area
        fill.color = Color.WHITE
        fill.typeface = Typeface.DEFAULT_BOLD
        fill.textSize = 31 * k
        fill.textAlign = Paint.Align.CENTER
        c.drawText("app top bar", 540f * k, 90 * k, fill)
        c.drawText("caption + username area", 540f * k, 1740 * k, fill)
        // Rotating -90° about the translated origin makes the label read bottom-to-top along the
        // right rail.
        c.save(); c.translate(1000 * k, 1140 * k); c.rotate(-90f); c.drawText("like / comment buttons", 0f, 0f, fill); c.restore()
    }

    fun drawText(c: Canvas, l: JSONObject, k: Float) {
        val size = l.optDouble("size", 70.0).toFloat() * k
        val font = l.optString("font")
        fill.typeface = face(font); fill.textSize = size; fill.textAlign = Paint.Align.CENTER
        stroke.typeface = fill.typeface; stroke.textSize = size; stroke.textAlign = Paint.Align.CENTER
        val lines = l.optString("text").split("\n")
        val lh = size * 1.2f
        val x = l.optDouble("x").toFloat() * k
        // Centers the block on y. With three lines at size 70, lh is 84, so the first line sits 84
        // above y.
        val y0 = l.optDouble("y").toFloat() * k - (lines.size - 1) * lh / 2f
        val a = (l.optDouble("opacity", 1.0) * 255).toInt()
        lines.forEachIndexed { i, line ->
            val cy = y0 + i * lh
            // Subtracting the mean of ascent and descent centers the glyphs vertically on cy.
            val y = cy - (fill.ascent() + fill.descent()) / 2f
            val w = fill.measureText(line)
            // Box and outline are exclusive: a box suppresses the outline, and outline 0 disables
            // it.
            if (l.optBoolean("box")) {
                // The box is drawn at 75% of the layer's alpha.
                fill.color = color(l.optString("bcolor"), 0xFF000000.toInt()); fill.alpha = (a * 0.75f).toInt()
                c.drawRect(x - w / 2f - size * 0.25f, cy - lh / 2f, x + w / 2f + size * 0.25f, cy + lh / 2f, fill)
            } else if (l.optDouble("outline", 1.0) > 0) {
                stroke.color = color(l.optString("stroke"), 0xFF000000.toInt()); stroke.alpha = a
                // Width is size/5.5 times outline, with a 2 px minimum. Size 70 with outline 1
                // gives about 12.7.
                stroke.strokeWidth = maxOf(2f, size / 5.5f * l.optDouble("outline", 1.0).toFloat())
                c.drawText(line, x, y, stroke)
            }
            fill.color = color(l.optString("color"), 0xFFFFFFFF.toInt()); fill.alpha = a
            c.drawText(line, x, y, fill)
        }
        fill.alpha = 255
    }

    /** Paints a layer's primitive list: rounded rects ("rr"), polygons ("poly") and text for any other
     *  type, scaled by the layer's scale and offset by its x/y. */
    fun drawPrims(c: Canvas, l: JSONObject, k: Float, tRel: Double) {
        val plist = l.optJSONArray("prims") ?: return
        // b scales every primitive coordinate and size, and (bx, by) offsets them in frame units
        // before k is applied.
        val b = l.optDouble("scale", 1.0).toFloat(); val bx = l.optDouble("x").toFloat(); val by = l.optDouble("y").toFloat()
        for (i in 0 until plist.length()) {
            val p = plist.getJSONObject(i)
            val a = (255 * p.optDouble("alpha", 1.0)).toInt()
            when (p.optString("t")) {
                // Any type other than "rr" or "poly", including a missing one, is drawn as text.
                !in listOf("rr", "poly") -> {
                    // A weight of 600 or more is bold. The default is 900.
                    fill.typeface = face(p.optString("font"), p.optInt("weight", 900) >= 600)
                    fill.textSize = p.optDouble("size", 30.0).toFloat() * b * k
                    // Alignment code 5 centers, 6 right-aligns, and anything else (default 4)
                    // left-aligns.
                    fill.textAlign = when (p.optInt("an", 4)) { 5 -> Paint.Align.CENTER; 6 -> Paint.Align.RIGHT; else -> Paint.Align.LEFT }
                    fill.textSkewX = if (p.optBoolean("italic")) -0.2f else 0f
                    val x = (bx + p.optDouble("x").toFloat() * b) * k
                    val y = (by + p.optDouble("y").toFloat() * b) * k - (fill.ascent() + fill.descent()) / 2f
                    if (p.optDouble("bw", 0.0) > 0) {
                        stroke.typeface = fill.typeface; stroke.textSize = fill.textSize; stroke.textAlign = fill.textAlign
                        stroke.color = color(p.optString("bc"), 0xFF000000.toInt())
                        // The stroke straddles the glyph edge, so doubling bw leaves about bw of
                        // border showing outside the fill.
                        stroke.strokeWidth = p.optDouble("bw").toFloat() * 2f * b * k
                        c.drawText(p.optString("text"), x, y, stroke)
                    }
                    fill.color = color(p.optString("color"), 0xFFFFFFFF.toInt()); fill.alpha = a
                    c.drawText(p.optString("text"), x, y, fill)
                    // Skew is cleared so it does not leak into later text drawn with the shared
                    // fill.
                    fill.textSkewX = 0f
                }
                else -> {
                    val path = Path()
                    if (p.optString("t") == "rr") {
                        val rect = RectF(
                            ((bx + p.optDouble("x").toFloat() * b) * k),
                            ((by + p.optDouble("y").toFloat() * b) * k),
                            ((bx + (p.optDouble("x") + p.optDouble("w")).toFloat() * b) * k),
                            ((by + (p.optDouble("y") + p.optDouble("h")).toFloat() * b) * k),
                        )
                        // The radius is clamped to half the shorter side, so the corners cannot
                        // overlap.
                        val r = minOf(p.optDouble("r", 0.0).toFloat() * b * k, minOf(rect.width(), rect.height()) / 2)
                        path.addRoundRect(rect, r, r, Path.Direction.CW)
                    } else {
                        // A poly without "pts" leaves the path empty and draws nothing.
                        p.optJSONArray("pts")?.let { pts ->
                            for (j in 0 until pts.length()) {
                                val o = pts.getJSONArray(j)
                                val px = (bx + o.getDouble(0).toFloat() * b) * k; val py = (by + o.getDouble(1).toFloat() * b) * k
                                if (j == 0) path.moveTo(px, py) else path.lineTo(px, py)
                            }
                            path.close()
                        }
                    }
                    // Alpha 0 skips the fill, which allows outline-only shapes.
                    if (a > 0) { fill.color = color(p.optString("color"), 0xFF000000.toInt()); fill.alpha = a; c.drawPath(path, fill) }
                    // Shape borders default to white, while text borders default to black.
                    if (p.optDouble("bw", 0.0) > 0) { stroke.color = color(p.optString("bc"), 0xFFFFFFFF.toInt()); stroke.strokeWidth = p.optDouble("bw").toFloat() * 2f * b * k; c.drawPath(path, stroke) }
                }
            }
        }
        fill.alpha = 255
    }

    /** One caption group's words, wrapped into centered lines, with the spoken word in the highlight color. */
    private fun drawCaptions(c: Canvas, m: EdModel, l: JSONObject, t: Double, k: Float) {
        // groupAt yields indices into m.words. Null means no caption at this time.
        val idxs = m.groupAt(t) ?: return
        val cap = m.capStyle()
        val upper = cap.optBoolean("upper")
        val texts = idxs.map { if (upper) m.words[it].t.uppercase() else m.words[it].t }
        // A word is active from its start until 0.05 s past its end, which avoids flicker between
        // adjacent words. The value is -1 when no word matches.
        val active = idxs.indexOfFirst { val w = m.words[it]; t >= w.a && t < w.b + 0.05 }

        // Font size is the style's size times the layer scale times k.
        val size = cap.optDouble("size", 90.0).toFloat() * l.optDouble("scale", 1.0).toFloat() * k
        fill.typeface = face(cap.optString("font")); fill.textSize = size; fill.textAlign = Paint.Align.LEFT
        stroke.typeface = fill.typeface; stroke.textSize = size; stroke.textAlign = Paint.Align.LEFT
        val space = fill.measureText(" ")
        val ws = texts.map { fill.measureText(it) }
        // Wrap words into lines no wider than 1020 px.
        val maxW = 1020f * k
        // Each line holds indices into texts and ws.
        val lines = mutableListOf(mutableListOf<Int>())
        var lineW = 0f
        for (i in ws.indices) {
            val add = ws[i] + (if (lines.last().isEmpty()) 0f else space)
            // A break happens only when the current line already has a word. A single word wider
            // than maxW therefore gets a line of its own. Example: widths 600 and 500 against 1020
            // land on two lines.
            if (lineW + add > maxW && lines.last().isNotEmpty()) { lines.add(mutableListOf()); lineW = 0f }
            // The space is recomputed after a possible break, so a new line gets no leading space.
            lineW += ws[i] + (if (lines.last().isEmpty()) 0f else space)
            lines.last().add(i)
        }

        val lh = size * 1.12f
        // The line block is centered vertically on the layer's y.
        val baseY = l.optDouble("y").toFloat() * k - (lines.size - 1) * lh / 2f
        val normalColor = color(cap.optString("color"), 0xFFFFFFFF.toInt())
        val hiColor = color(cap.optString("hi"), 0xFFFFFF00.toInt())
        // box may be absent, "" or null (all become null), a Boolean, or a color string.
        val box = cap.opt("box").takeUnless { it == "" || it == JSONObject.NULL }
        lines.forEachIndexed { ln, li ->
            val lw = li.sumOf { ws[it].toDouble() }.toFloat() + space * (li.size - 1)
            var x = l.optDouble("x").toFloat() * k - lw / 2f
            val cy = baseY + ln * lh
            val y = cy - (fill.ascent() + fill.descent()) / 2f
            // Reads as (non-empty String) or true. A false box draws nothing here.
            if (box is String && box.isNotEmpty() || box == true) {
                // Boolean true uses black at alpha 0xB3 (about 70%).
                fill.color = if (box is String) color(box, 0xB3000000.toInt()) else 0xB3000000.toInt()
                c.drawRect(x - size * 0.2f, cy - size * 0.62f, x + lw + size * 0.2f, cy + size * 0.62f, fill)
            }
            for (wi in li) {
                // Mode "plain" turns the highlight off entirely.
                val isHi = cap.optString("mode") != "plain" && wi == active
                // The outline is drawn only when there is no box. A color-string box suppresses
                // it.
                if (box == null || box == false) {
                    stroke.color = 0xFF000000.toInt()
                    // Default outline 7 is doubled, then scaled by the layer scale and k.
                    stroke.strokeWidth = cap.optDouble("outline", 7.0).toFloat() * 2f * l.optDouble("scale", 1.0).toFloat() * k
                    c.drawText(texts[wi], x, y, stroke)
                }
                fill.color = if (isHi) hiColor else normalColor
                c.drawText(texts[wi], x, y, fill)
                // Advancing by word width plus one space reproduces the lw used for centering.
                x += ws[wi] + space
            }
        }
    }

    /** The model's hook text, upper-cased and wrapped, in the layer's look (box, sticker, neon,
     *  banner or outline). */
    private fun drawHook(c: Canvas, m: EdModel, l: JSONObject, k: Float) {
        // A blank hook draws nothing.
        val raw = m.hook.trim(); if (raw.isEmpty()) return
        val look = l.optString("look", "box")
        val scale = l.optDouble("scale", 1.0).toFloat()
        val accent = color(l.optString("accent"), 0xFFFF3D6E.toInt())
        val text = raw.uppercase()
        // Each look has its own base size: outline 96.6, sticker 68.88, everything else 84.
        val size = (if (look == "outline") 96.6f else if (look == "sticker") 68.88f else 84f) * scale * k
        fill.typeface = face("Impact"); fill.textSize = size; fill.textAlign = Paint.Align.CENTER
        stroke.typeface = fill.typeface; stroke.textSize = size; stroke.textAlign = Paint.Align.CENTER
        val lines = wrap(text, fill, 960f * k)   // 960 of the 1080 px frame width
        val lh = size * 1.15f; val cx = l.optDouble("x", 540.0).toFloat() * k
        val y0 = l.optDouble("y").toFloat() * k - (lines.size - 1) * lh / 2f
        if (look == "banner") {
            // The banner spans the full width. Its height is all lines plus 46 scaled units,
            // centered on y, and it is painted before any text.
            val bh = lines.size * lh + 46 * scale * k
            fill.color = accent
            c.drawRect(0f, l.optDouble("y").toFloat() * k - bh / 2f, W * k, l.optDouble("y").toFloat() * k + bh / 2f, fill)
        }
        lines.forEachIndexed { li, s ->
            val cy = y0 + li * lh
            val y = cy - (fill.ascent() + fill.descent()) / 2f
            val w = fill.measureText(s)
            when (look) {
                "sticker", "box" -> {
                    fill.color = 0xFFFFFFFF.toInt()
                    // Box and sticker looks put a white rounded rect behind each line, then draw
                    // the text in black.
                    c.drawRoundRect(cx - w / 2f - 22 * k, cy - lh / 2f, cx + w / 2f + 22 * k, cy + lh / 2f, 10 * k, 10 * k, fill)
                    fill.color = 0xFF000000.toInt()
                }
                "neon" -> { stroke.color = accent; stroke.strokeWidth = 10 * k; c.drawText(s, cx, y, stroke); fill.color = 0xFFFFFFFF.toInt() }
                else -> { stroke.color = 0xFF000000.toInt(); stroke.strokeWidth = 14 * scale * k; c.drawText(s, cx, y, stroke); fill.color = 0xFFFFFFFF.toInt() }
            }
            // The fill pass is drawn last for every look, so it sits over any stroke.
            c.drawText(s, cx, y, fill)
        }
    }

    /**
     * Greedy wrap: explicit newlines always break, and words are joined with single spaces while
     * the measured width stays within maxW.
     */
    private fun wrap(t: String, p: Paint, maxW: Float): List<String> {
        val out = mutableListOf<String>()
        t.split("\n").forEach { para ->
            var cur = ""
            para.split(" ").filter { it.isNotBlank() }.forEach { w ->
                val cand = if (cur.isEmpty()) w else "$cur $w"
                // The first word of a line is always accepted, even when it alone is wider than
                // maxW.
                if (cur.isNotEmpty() && p.measureText(cand) > maxW) { out.add(cur); cur = w } else cur = cand
            }
            if (cur.isNotEmpty()) out.add(cur)
        }
        // If no words survive, the original string is returned as a single line.
        return out.ifEmpty { listOf(t) }
    }
}
