package com.briravio.chipper.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import java.io.ByteArrayOutputStream
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * The cover: a 1080×1920 picture of a background frame (blurred and brightened as the document
 * says) under photo, text and sticker layers, each placed by its centre, size and rotation.
 */
object CoverDraw {
    private const val W = 1080
    private const val H = 1920

    /** Layout key to its label and the builder of its layers from the frame, its size and the hook. */
    val LAYOUTS: Map<String, Pair<String, (String, Int, Int, String) -> List<JSONObject>>> = linkedMapOf(
        // The whole frame as a card on the blurred frame, the hook above it.
        "card" to ("Card" to { src, nw, nh, hook ->
            val h = (1000.0 * nh / nw).coerceAtMost(1100.0)
            listOfNotNull(hookText(hook, 960 - h / 2 - 160), photo(src, nw, nh, 540.0, 960.0, 1000.0, h, .5),
                sticker("🔥", 930.0, 960 + h / 2, 170.0).put("rot", 12))
        }),
        // The frame's left side against its right side.
        "versus" to ("Versus" to { src, nw, nh, hook ->
            listOfNotNull(hookText(hook, 110.0),
                photo(src, nw, nh, 540.0, 560.0, 640.0, 720.0, 0.0).put("rot", -3),
                photo(src, nw, nh, 540.0, 1360.0, 640.0, 720.0, 1.0).put("rot", 3),
                newText("VS").put("size", 200).put("color", "#ffd93d"))
        }),
        // The frame's left side fills the top half, its right side the bottom half.
        "split" to ("Split" to { src, nw, nh, hook ->
            listOfNotNull(photo(src, nw, nh, 540.0, 480.0, 1080.0, 960.0, 0.0),
                photo(src, nw, nh, 540.0, 1440.0, 1080.0, 960.0, 1.0), hookText(hook, 960.0))
        }),
    )

    fun defaults(): JSONObject = JSONObject()
        .put("bg", JSONObject().put("src", "").put("nw", 16).put("nh", 9).put("kind", "frame").put("blur", 0).put("bright", 1.05))
        .put("layers", JSONArray()).put("layout", "").put("t", 0.0)

    private fun newId(): String { val c = "abcdefghijklmnopqrstuvwxyz0123456789"; return (1..7).map { c.random() }.joinToString("") }
    private fun layer(kind: String, x: Double, y: Double) =
        JSONObject().put("id", newId()).put("kind", kind).put("x", x).put("y", y).put("rot", 0)

    /** A picture w×h px in the middle of the cover, at most 720 wide and 1100 high. */
    fun newPhoto(src: String, w: Int, h: Int): JSONObject {
        val f = minOf(720.0 / max(w, 1), 1100.0 / max(h, 1))
        return layer("photo", 540.0, 960.0).put("src", src).put("w", w * f).put("h", h * f)
    }
    fun newText(text: String): JSONObject =
        layer("text", 540.0, 960.0).put("text", text).put("size", 90).put("color", "#ffffff")
    fun newSticker(emoji: String): JSONObject = sticker(emoji, 540.0, 960.0, 160.0)
    private fun sticker(emoji: String, x: Double, y: Double, size: Double) =
        layer("sticker", x, y).put("emoji", emoji).put("size", size)

    /** The hook as text wrapped at about 18 letters a line, centred on y; none for a blank hook. */
    private fun hookText(hook: String, y: Double): JSONObject? {
        if (hook.isBlank()) return null
        val lines = mutableListOf<String>()
        for (w in hook.trim().split(Regex("\\s+")))
            if (lines.isNotEmpty() && lines.last().length + w.length < 18) lines[lines.size - 1] += " $w" else lines += w
        return newText(lines.joinToString("\n")).put("size", 84).put("y", y)
    }

    /**
     * The frame as a w×h photo: the part of the frame with the box's shape, full height (or width),
     * taken at fx across the spare width (0 left, 1 right).
     */
    private fun photo(src: String, nw: Int, nh: Int, x: Double, y: Double, w: Double, h: Double, fx: Double): JSONObject {
        val far = nw.toDouble() / max(nh, 1); val ar = w / h
        val crop = if (far > ar) (ar / far).let { cw -> listOf((1 - cw) * fx, 0.0, cw, 1.0) }
        else (far / ar).let { ch -> listOf(0.0, (1 - ch) / 2, 1.0, ch) }
        return layer("photo", x, y).put("src", src).put("w", w).put("h", h).put("crop", JSONArray(crop))
    }

    private fun lines(l: JSONObject) = l.optString("text").split("\n")

    /** A layer's box in cover px, [width, height], before rotation. */
    fun size(l: JSONObject): FloatArray {
        val s = l.optDouble("size", 120.0).toFloat()
        return when (l.optString("kind")) {
            "photo" -> floatArrayOf(l.optDouble("w").toFloat(), l.optDouble("h").toFloat())
            "text" -> lines(l).let { floatArrayOf(it.maxOf { t -> t.length } * s * .6f, it.size * s * 1.2f) }
            else -> floatArrayOf(s, s)
        }
    }

    // The blurred background is kept for the last (bitmap, blur) pair, so gestures don't redo it.
    private var blurred: Triple<Bitmap, Int, Bitmap>? = null

    fun render(c: Canvas, doc: JSONObject, images: Map<String, Bitmap>) {
        c.save(); c.clipRect(0, 0, W, H); c.drawColor(Color.BLACK)
        val bg = doc.optJSONObject("bg") ?: JSONObject()
        images[bg.optString("src")]?.let { bm ->
            // The frame covers the whole cover, centred; blur shrinks it by about blur/2 before it
            // is stretched back, and bright scales its colours.
            val blur = bg.optInt("blur", 0)
            val img = if (blur <= 0) bm else blurred?.takeIf { it.first === bm && it.second == blur }?.third
                ?: Bitmap.createScaledBitmap(bm, max(1, bm.width * 2 / (blur + 2)), max(1, bm.height * 2 / (blur + 2)), true)
                    .also { blurred = Triple(bm, blur, it) }
            val k = max(W.toFloat() / bm.width, H.toFloat() / bm.height)
            val dw = bm.width * k; val dh = bm.height * k
            val p = Paint(Paint.FILTER_BITMAP_FLAG)
            val b = bg.optDouble("bright", 1.0).toFloat()
            p.colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setScale(b, b, b, 1f) })
            c.drawBitmap(img, null, RectF((W - dw) / 2, (H - dh) / 2, (W + dw) / 2, (H + dh) / 2), p)
        }
        val arr = doc.optJSONArray("layers") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val l = arr.optJSONObject(i) ?: continue
            if (l.optBoolean("hidden")) continue
            val x = l.optDouble("x").toFloat(); val y = l.optDouble("y").toFloat()
            c.save(); c.rotate(l.optDouble("rot", 0.0).toFloat(), x, y)
            when (l.optString("kind")) {
                "photo" -> drawPhoto(c, l, x, y, images[l.optString("src")])
                "text" -> drawText(c, l, x, y)
                "sticker" -> drawLine(c, l.optString("emoji"), x, y, l.optDouble("size", 120.0).toFloat(), Color.WHITE, false)
            }
            c.restore()
        }
        c.restore()
    }

    private fun drawPhoto(c: Canvas, l: JSONObject, x: Float, y: Float, bm: Bitmap?) {
        val s = size(l)
        val dst = RectF(x - s[0] / 2, y - s[1] / 2, x + s[0] / 2, y + s[1] / 2)
        // A picture still loading shows as a grey box of its size.
        if (bm == null) { c.drawRect(dst, Paint().apply { color = Color.DKGRAY }); return }
        val cr = l.optJSONArray("crop")
        val src = cr?.let {
            Rect((it.optDouble(0) * bm.width).toInt(), (it.optDouble(1) * bm.height).toInt(),
                ((it.optDouble(0) + it.optDouble(2, 1.0)) * bm.width).toInt(), ((it.optDouble(1) + it.optDouble(3, 1.0)) * bm.height).toInt())
        }
        c.drawBitmap(bm, src, dst, Paint(Paint.FILTER_BITMAP_FLAG))
    }

    private fun drawText(c: Canvas, l: JSONObject, x: Float, y: Float) {
        val s = l.optDouble("size", 120.0).toFloat(); val ls = lines(l)
        val color = runCatching { Color.parseColor(l.optString("color", "#ffffff")) }.getOrDefault(Color.WHITE)
        ls.forEachIndexed { i, t -> drawLine(c, t, x, y + (i - (ls.size - 1) / 2f) * s * 1.2f, s, color, true) }
    }

    /** One line centred on (x, y), bold and outlined in black when [outline]. */
    private fun drawLine(c: Canvas, t: String, x: Float, y: Float, s: Float, argb: Int, outline: Boolean) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = s; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
        val base = y + s * .35f
        if (outline) c.drawText(t, x, base, Paint(p).apply { style = Paint.Style.STROKE; strokeWidth = s / 8; color = Color.BLACK })
        c.drawText(t, x, base, p.apply { color = argb })
    }

    /** The cover as JPEG bytes, 1080×1920. */
    fun toJpeg(doc: JSONObject, images: Map<String, Bitmap>): ByteArray {
        val bm = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        render(Canvas(bm), doc, images)
        return ByteArrayOutputStream().also { bm.compress(Bitmap.CompressFormat.JPEG, 90, it); bm.recycle() }.toByteArray()
    }
}
