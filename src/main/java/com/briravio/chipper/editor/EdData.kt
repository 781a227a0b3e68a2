/*
 * Holds the Edit screen's fixed option tables and builds scene layers as untyped JSON objects.
 * Layout presets call videoLayer with pixel rectangles that stay within 1080 wide by 1920 high.
 * buildFrame lays out one frame kind as drawing primitives, a video rectangle, a caption height
 * and a background patch, and uses wrapW to break text into lines. applyFrame turns that Frame
 * into a rebuilt layer list on the model: one game video layer, the kept non-video layers, and the
 * frame layer last. It then patches the background, captions and hook.
 */
package com.briravio.chipper.editor

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builders + static data for the Edit screen. Scene/layers are untyped JSONObjects.
 */
object EdData {

    /**
     * Each linkedMapOf table maps a stored key to its display label and keeps insertion order when
     * iterated.
     */
    val CAP_ANIMS = linkedMapOf(
        "auto" to "Style default", "highlight" to "Highlight word", "karaoke" to "Karaoke fill",
        "pop" to "Pop each word", "build" to "Build up", "onebyone" to "One word at a time",
        "popline" to "Pop-in line", "full" to "Full line", "bounce" to "Bounce",
    )
    val HOOK_LOOKS = linkedMapOf(
        "box" to "White box", "impact" to "Impact + accent word", "neon" to "Neon glow",
        "banner" to "Banner bar", "outline" to "Big outline", "sticker" to "Tilted sticker",
    )
    val TEXT_ANIMS = linkedMapOf(
        "none" to "None", "fade" to "Fade in & out", "fadein" to "Fade in", "fadeout" to "Fade out",
        "typewriter" to "Typewriter", "pop" to "Pop", "drop" to "Drop in", "rise" to "Rise up",
        "slide" to "Slide in", "zoom" to "Zoom in", "spin" to "Spin in", "glitch" to "Glitch",
        "bounce" to "Bounce", "shake" to "Shake", "blink" to "Blink",
    )
    val FONTS = listOf("Arial Black", "Impact", "Arial", "Segoe UI Black", "Verdana", "Georgia",
        "Comic Sans MS", "Courier New", "Trebuchet MS")

    /**
     * Each style pairs a name with a partial set of layer properties, and the sets differ: "Black
     * box" has no stroke or outline, while "Classic" has no bcolor.
     */
    val TEXT_STYLES: List<Pair<String, JSONObject>> = listOf(
        "Classic" to JSONObject("""{"color":"#ffffff","box":false,"stroke":"#000000","outline":1,"shadow":true}"""),
        "Black box" to JSONObject("""{"color":"#ffffff","box":true,"bcolor":"#000000"}"""),
        "White box" to JSONObject("""{"color":"#111111","box":true,"bcolor":"#ffffff"}"""),
        "Yellow punch" to JSONObject("""{"color":"#ffe11a","box":false,"stroke":"#000000","outline":1.6,"shadow":true,"font":"Impact"}"""),
        "Red label" to JSONObject("""{"color":"#ffffff","box":true,"bcolor":"#e8173c"}"""),
        "Neon" to JSONObject("""{"color":"#ffffff","box":false,"stroke":"#ff3d6e","outline":1.4,"shadow":false}"""),
        "Mint box" to JSONObject("""{"color":"#0b0b0b","box":true,"bcolor":"#2ee6c8"}"""),
        "Heavy outline" to JSONObject("""{"color":"#ffffff","box":false,"stroke":"#000000","outline":2.4,"shadow":false}"""),
        "Purple box" to JSONObject("""{"color":"#ffffff","box":true,"bcolor":"#7c5cff"}"""),
        "Soft shadow" to JSONObject("""{"color":"#ffffff","box":false,"outline":0,"shadow":true}"""),
    )

    /**
     * Builds a video layer for role at the given rectangle. The name is Facecam only for "cam" and
     * Gameplay for any other role. Keys in extra are copied after the defaults, so they override
     * border, bcolor or radius.
     */
    fun videoLayer(m: EdModel, role: String, x: Int, y: Int, w: Int, h: Int,
                   shape: String = "rect", extra: JSONObject? = null): JSONObject {
        // The crop is looked up first in the clip template's array for this role, then in the
        // model defaults, and falls back to the full frame [0,0,1,1].
        val crop = (m.clip.optJSONObject("template")?.optJSONArray(role)
            ?: m.defaults.optJSONArray(role) ?: JSONArray(listOf(0, 0, 1, 1)))
        // The crop array is reparsed from its string form, so the layer gets its own array and
        // editing it leaves the template or defaults array unchanged.
        val l = JSONObject()
            .put("kind", "video").put("id", m.newId())
            .put("name", if (role == "cam") "Facecam" else "Gameplay")
            .put("role", role).put("crop", JSONArray(crop.toString()))
            .put("x", x).put("y", y).put("w", w).put("h", h)
            .put("shape", shape).put("radius", 0.12).put("border", 0).put("bcolor", "#ffffff")
        extra?.keys()?.let { for (k in it) l.put(k, extra.get(k)) }
        // fitCrop runs after extra is merged, so it sees the final shape and size.
        m.fitCrop(l)
        return l
    }

    /**
     * Each preset holds a name, a builder that makes new layers for a given model, and an optional
     * background type (null, "blur" or "gradient"). In Cam top the cam spans y 0 to 640 and the
     * game spans 640 to 640+1280=1920, which fills the height with no gap; Cam bottom swaps the
     * two. The game layer comes first in every list except Cards.
     */
    val PRESETS: List<Triple<String, (EdModel) -> List<JSONObject>, String?>> = listOf(
        Triple("Cam top", { m -> listOf(videoLayer(m, "game", 0, 640, 1080, 1280), videoLayer(m, "cam", 0, 0, 1080, 640)) }, null),
        Triple("Cam bottom", { m -> listOf(videoLayer(m, "game", 0, 0, 1080, 1280), videoLayer(m, "cam", 0, 1280, 1080, 640)) }, null),
        Triple("Gameplay only", { m -> listOf(videoLayer(m, "game", 0, 0, 1080, 1920)) }, null),
        Triple("Bubble cam", { m -> listOf(videoLayer(m, "game", 0, 0, 1080, 1920),
            videoLayer(m, "cam", 60, 150, 360, 360, "circle", JSONObject("""{"border":8}"""))) }, null),
        Triple("Heart cam", { m -> listOf(videoLayer(m, "game", 0, 0, 1080, 1920),
            videoLayer(m, "cam", 330, 120, 420, 380, "heart", JSONObject("""{"border":8,"bcolor":"#ff3d6e"}"""))) }, null),
        Triple("Floating 16:9", { m -> listOf(
            videoLayer(m, "game", 30, 760, 1020, 574, "round", JSONObject("""{"radius":0.08}""")),
            videoLayer(m, "cam", 300, 230, 480, 480, "circle", JSONObject("""{"border":8}"""))) }, "blur"),
        Triple("Cards", { m -> listOf(
            videoLayer(m, "cam", 90, 140, 900, 560, "round", JSONObject("""{"radius":0.1,"border":6}""")),
            videoLayer(m, "game", 30, 760, 1020, 860, "round", JSONObject("""{"radius":0.06}"""))) }, "gradient"),
        Triple("Arch cam", { m -> listOf(
            videoLayer(m, "game", 0, 700, 1080, 1220),
            videoLayer(m, "cam", 140, 60, 800, 620, "arch", JSONObject("""{"border":6}"""))) }, "blur"),
    )

    val FRAMES = linkedMapOf(
        "xlight" to "X post", "xdark" to "X post dark", "hookbox" to "Hook box",
        "news" to "Breaking news", "meme" to "Meme top text", "cinema" to "Cinema",
    )

    /**
     * Output of buildFrame. prims holds the primitive list, video is the game rectangle with its
     * shape and radius, capY is the caption y, bg is merged key by key into the scene background,
     * and hideHook is written to the hook layer.
     */
    class Frame(val prims: JSONArray, val video: JSONObject, val capY: Int,
                val bg: JSONObject, val hideHook: Boolean)

    /**
     * Greedy word wrap. Each "\n" paragraph is split on runs of whitespace, and words are added to
     * the current line until the estimated width passes maxW.
     */
    fun wrapW(text: String, size: Double, font: String, maxW: Double): List<String> {
        val lines = arrayListOf<String>()
        for (para in text.split("\n")) {
            val words = para.split(Regex("\\s+")).filter { it.isNotEmpty() }
            var line = ""
            for (w in words) {
                val test = if (line.isEmpty()) w else "$line $w"
                // A line is only broken when it already holds a word, so a single word wider than
                // maxW stays on its own over-wide line.
                if (Thirds.estW(test, size, font) > maxW && line.isNotEmpty()) { lines.add(line); line = w } else line = test
            }
            if (line.isNotEmpty()) lines.add(line)
        }
        // Blank paragraphs add no line, so empty or all-blank text returns one empty string rather
        // than an empty list.
        return lines.ifEmpty { listOf("") }
    }

    fun buildFrame(kind: String, name0: String, handle0: String, acc: String, body0: String): Frame {
        val prims = JSONArray()
        val name = name0.ifBlank { "Your Channel" }
        // For the default name, "Your Channel" is lowercased and stripped of every character
        // outside a-z, 0-9 and _, which gives "@yourchannel".
        val handle = handle0.ifBlank { "@" + name.lowercase().replace(Regex("[^a-z0-9_]"), "") }
        val body = body0.trim().ifEmpty { "He really did that..." }
        // vH: 16:9 height of the 1000px-wide video inside the X post card
        val vW = 1080; val vH = (1000 * 9.0 / 16).roundToInt()
        val ax = 40

        val video: JSONObject; var capY: Int; var bg: JSONObject; var hideHook = true
        when (kind) {
            "xlight", "xdark" -> {
                val dark = kind == "xdark"
                val pName = if (dark) "#e7e9ea" else "#0f1419"
                val pHandle = if (dark) "#71767b" else "#536471"
                val bodyLines = wrapW(body, 46.0, "Arial", 960.0)
                // With two body lines this is 120 + 180 + 563 + 90 = 953.
                val headerH = bodyLines.size * 60 + 180 + vH + 90
                var top = ((1920 - headerH) / 2.0).roundToInt()
                // Continuing the example, (1920 - 953) / 2 = 483.5 rounds to 484, and 484 - 120 =
                // 364; the max keeps the card at least 60 from the top.
                top = max(60, top - 120)
                var x = 40
                val abS = 100
                // The corner radius is half of the 100 px side, so the avatar is a circle with the
                // name's first letter centred on it.
                prims.roundRect(x, top, abS, abS, (abS / 2.0).roundToInt(), acc)
                prims.text(x + abS / 2, top + abS / 2 + 2, name.trim().take(1).uppercase(), 52, "#ffffff", an = 5, font = "Arial Black")
                x += abS + 20
                prims.text(x, top + 30, name, 40, pName, font = "Arial Black", weight = 900)
                // The badge sits 30 px past the estimated width of the name. The rounded rect at
                // the centre minus 17, sized 34 with radius 17, draws a circle of radius 17 around
                // (bcx, bcy).
                val bcx = x + Thirds.estW(name, 40.0) + 30; val bcy = top + 30.0; val br = 17.0
                prims.roundRect(bcx - br, bcy - br, 34, 34, 17, "#1d9bf0")
                // The check mark points are offsets from the badge centre, so the mark moves with
                // the badge.
                prims.poly(listOf(bcx - 9 to bcy, (bcx - 3) to bcy + 7, (bcx + 10) to bcy - 7,
                    bcx + 7 to bcy - 10, (bcx - 3) to bcy + 1, bcx - 6 to bcy - 3), "#ffffff")
                prims.text(x, top + 76, handle + " \u00b7 2h", 32, pHandle, weight = 400)
                var ty = top + 160
                for (l in bodyLines) { prims.text(ax, ty, l, 46, pName, weight = 400); ty += 60 }
                val videoY = ty + 20
                video = JSONObject().put("x", ax).put("y", videoY).put("w", vW - 80).put("h", vH)
                    .put("shape", "round").put("radius", 0.06)
                val by = videoY + vH + 50
                for ((i, pr) in listOf("Reply" to "1.2K", "Repost" to "8.4K", "Like" to "52K", "Views" to "1.1M").withIndex())
                    prims.text(ax + i * 250, by, "${pr.second} ${pr.first}", 30, pHandle, weight = 400)
                prims.roundRect(ax, by + 40, vW - 80, 2, 0, pHandle, 0.4)
                // Continuing the example, the body runs from 524 to 644, so videoY = 664, by = 664
                // + 563 + 50 = 1277, and capY = min(1800, 1497) = 1497.
                capY = min(1800, by + 220)
                bg = JSONObject().put("type", "color").put("color", if (dark) "#000000" else "#ffffff")
            }
            "hookbox" -> {
                val bodyLines = wrapW(body.uppercase(), 64.0, "Arial Black", 880.0)
                val boxH = bodyLines.size * 80 + 70
                // The shadow rect is added before the white box, shifted 6 right and 8 down and 12
                // narrower, with alpha 0.35 and blur 10.
                prims.roundRect(46, 330 + 8, vW - 92, boxH, 34, "#000000", 0.35, blur = 10)
                prims.roundRect(40, 330, vW - 80, boxH, 34, "#ffffff")
                var ty = 330 + 75
                for (l in bodyLines) { prims.text(540, ty, l, 64, "#111111", an = 5, font = "Arial Black", weight = 900); ty += 80 }
                video = JSONObject().put("x", 0).put("y", 330 + boxH + 50).put("w", vW).put("h", 608)
                    .put("shape", "rect").put("radius", 0)
                // This equals the video bottom, 330 + boxH + 50 + 608 = lines*80 + 1058, plus 170.
                // Two lines give 1388.
                capY = bodyLines.size * 80 + 1228
                bg = JSONObject().put("type", "blur"); hideHook = true
            }
            "news" -> {
                // The headline is cut to at most three lines.
                val headlineLines = wrapW(body.uppercase(), 50.0, "Arial Black", 960.0).take(3)
                var by = 400
                prims.roundRect(40, by, 150, 60, 10, "#e0102a")
                prims.text(115, by + 31, "LIVE", 34, "#ffffff", an = 5, font = "Arial Black")
                prims.text(210, by + 31, name.uppercase(), 32, "#ffffff", font = "Arial Black")
                by += 120
                video = JSONObject().put("x", 0).put("y", by).put("w", vW).put("h", 608)
                    .put("shape", "rect").put("radius", 0)
                by += 608
                prims.roundRect(0, by, 520, 70, 0, "#e0102a")
                prims.text(30, by + 36, "BREAKING NEWS", 44, "#ffffff", font = "Arial Black", weight = 900)
                by += 70 + 40
                val bandH = headlineLines.size * 64
                // The white band starts 40 above by. That is 1198, just under the red bar that
                // ends at 1128 + 70.
                prims.roundRect(0, by - 40, vW, bandH + 40, 0, "#ffffff")
                var hy = by + 12
                for (h in headlineLines) { prims.text(30, hy, h, 50, "#111111", font = "Arial Black", weight = 900); hy += 64 }
                by += bandH
                prims.roundRect(0, by, vW, 64, 0, "#111111")
                prims.roundRect(0, by, 170, 64, 0, acc)
                // The handle is uppercased and cut to nine characters to fit the 170 px accent
                // block.
                prims.text(85, by + 33, handle.uppercase().take(9), 26, "#ffffff", an = 5, font = "Arial Black")
                prims.text(190, by + 33, "$name \u00b7 new clips every day \u00b7 follow $handle", 28, "#ffffff", weight = 400)
                // With two headline lines, bandH is 128, the ticker sits at by = 1366, and capY =
                // min(1820, 1596) = 1596.
                capY = min(1820, by + 230)
                bg = JSONObject().put("type", "blur")
            }
            "meme" -> {
                val tl = wrapW(body, 62.0, "Arial", 980.0)
                val textH = tl.size * 76
                // This centres the text block on y 560 unless it would start above 360. Two lines
                // (textH 152) give top 484.
                val top = max(360, 560 - textH / 2)
                var ty = top
                for (l in tl) { prims.text(540, ty, l, 62, "#000000", an = 5); ty += 76 }
                video = JSONObject().put("x", 0).put("y", ty + 20).put("w", vW).put("h", 608)
                    .put("shape", "rect").put("radius", 0)
                // As in hookbox, the captions sit 170 below the video's bottom edge.
                capY = ty + 20 + 608 + 170
                bg = JSONObject().put("type", "color").put("color", "#ffffff")
            }
            else -> {
                // "cinema" and any unknown kind
                val qlines = wrapW(body, 54.0, "Georgia", 900.0)
                // The quote starts at a fixed y of 520 and steps 70 per line, whatever the line
                // count.
                var qy = 520
                for (l in qlines) { prims.text(540, qy, l, 54, "#f2f2f2", an = 5, font = "Georgia", weight = 400, italic = true); qy += 70 }
                video = JSONObject().put("x", 0).put("y", 656).put("w", vW).put("h", 608)
                    .put("shape", "rect").put("radius", 0)
                // A 200 px accent rule starting at x 440 is centred on 540, the same x as the name
                // below it.
                prims.roundRect(440, 1330, 200, 2, 0, acc)
                prims.text(540, 1380, name.uppercase(), 30, "#bbbbbb", an = 5, weight = 400)
                capY = 1500
                bg = JSONObject().put("type", "color").put("color", "#050505")
            }
        }
        return Frame(prims, video, capY, bg, hideHook)
    }

    /**
     * Each helper returns the array itself, because JSONArray.put returns its receiver. Every
     * primitive gets bw 0 so that key is always present.
     */
    private fun JSONArray.roundRect(x: Number, y: Number, w: Number, h: Number, r: Number, color: String,
                                    alpha: Double = 1.0, blur: Int = 0) =
        put(JSONObject().put("t", "rr").put("x", x).put("y", y).put("w", w).put("h", h)
            .put("r", r).put("color", color).put("alpha", alpha).put("bw", 0).put("bc", "#ffffff")
            .put("blur", blur))

    private fun JSONArray.poly(pts: List<Pair<Number, Number>>, color: String) =
        put(JSONObject().put("t", "poly").put("pts", JSONArray(pts.map { JSONArray(listOf(it.first, it.second)) }))
            .put("color", color).put("alpha", 1))

    /**
     * an defaults to 4 for left-anchored text; the centred labels above pass 5 together with a
     * centre x.
     */
    private fun JSONArray.text(x: Number, y: Number, text: String, size: Number, color: String,
                               an: Int = 4, font: String = "Arial", weight: Int = 700, italic: Boolean = false,
                               alpha: Double = 1.0) =
        put(JSONObject().put("t", "text").put("x", x).put("y", y).put("text", text).put("size", size)
            .put("color", color).put("an", an).put("font", font).put("alpha", alpha).put("bw", 0)
            .put("bc", "#000000").put("italic", italic).put("weight", weight))

    /** Apply a frame as one `third` layer, replacing the video layers and any previous frame layer. */
    fun applyFrame(m: EdModel, kind: String, name: String, handle: String, acc: String) {
        val body = m.hook
        val f = buildFrame(kind, name, handle, acc, body)
        // Only the first frame layer is found here, so only that one is removed below.
        val prev = m.list().firstOrNull { it.optString("kind") == "third" && it.optString("template").startsWith("frame:") }

        val v = f.video
        // The frame's video rectangle is fed into videoLayer, and then its radius, a full crop and
        // the name "Video" replace the values videoLayer set.
        val gLayer = videoLayer(m, "game", v.getInt("x"), v.getInt("y"), v.getInt("w"), v.getInt("h"), v.getString("shape"))
            .put("radius", v.optDouble("radius", 0.0))
            .put("crop", JSONArray(listOf(0, 0, 1, 1))).put("name", "Video")
        // fitCrop runs again because the crop was reset after videoLayer had already fitted the
        // earlier one.
        m.fitCrop(gLayer)

        // Every video layer and the previous frame layer are dropped; captions, hook and other
        // layers are kept in their order.
        val rest = m.list().filter { it.optString("kind") != "video" && it !== prev }
        val third = JSONObject()
            .put("kind", "third").put("id", m.newId()).put("name", "Frame: ${FRAMES[kind]}")
            .put("template", "frame:$kind").put("platform", "")
            .put("title", name).put("sub", handle).put("accent", acc)
            .put("prims", f.prims).put("x", 0).put("y", 0).put("scale", 1)
            .put("start", 0).put("dur", 0).put("anim", "none")
        // The new list puts the game layer first, then the kept layers, then the new frame layer
        // last.
        m.scene.put("layers", JSONArray(listOf<Any>()).also { a -> a.put(gLayer); for (x in rest) a.put(x); a.put(third) })

        // The frame's background keys are merged into the existing bg object, which is created if
        // missing. Keys the frame does not set stay in place, so a "blur" patch changes only type.
        val bgPatch = m.scene.optJSONObject("bg") ?: JSONObject().also { m.scene.put("bg", it) }
        for (k in f.bg.keys()) bgPatch.put(k, f.bg.get(k))
        // of may return null, and then the caption position is left unchanged; x 540 is the
        // horizontal middle used by the centred frame text.
        m.of("captions")?.apply { put("y", f.capY); put("x", 540) }
        m.of("hook")?.apply { put("hidden", f.hideHook) }
        // The selection is cleared because the layer list was replaced.
        m.sel = null
    }
}
