/*
 * Builds a lower-third graphic as a JSON array of draw operations: rounded rectangles, polygons
 * and text, placed in pixel coordinates. build looks up the platform's accent colour and caption
 * word, then sizes each bar from the estimated text width (estW). It draws the platform mark
 * through glyph and collects every op in a private DrawOps, whose array it returns. Ops are listed
 * in paint order, so shadows come first and a glyph follows the disc behind it, letting later ops
 * cover earlier ones.
 */
package com.briravio.chipper.editor

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lower-thirds builder: turns a template, platform and texts into a list of draw ops.
 */
object Thirds {

    /**
     * label is the display name, word is the uppercase name used in the default caption, and color
     * is the hex accent for fills and strokes.
     */
    data class Plat(val label: String, val word: String, val color: String)

    /**
     * linkedMapOf keeps insertion order; build falls back to the "youtube" entry for any key not
     * found here.
     */
    val PLATFORMS = linkedMapOf(
        "youtube"   to Plat("YouTube",   "YOUTUBE",   "#ff0000"),
        "instagram" to Plat("Instagram", "INSTAGRAM", "#d62976"),
        "tiktok"    to Plat("TikTok",    "TIKTOK",    "#111111"),
        "facebook"  to Plat("Facebook",  "FACEBOOK",  "#1877f2"),
        "twitch"    to Plat("Twitch",    "TWITCH",    "#9146ff"),
        "x"         to Plat("X",         "X",          "#111111"),
    )

    /**
     * Id/label pairs; build matches "darkpill", "slant" and "softpill" by id and draws any other
     * id, "tab" included, as the tab card.
     */
    val TEMPLATES = listOf(
        "darkpill" to "Dark pill", "slant" to "Slant card",
        "softpill" to "Soft pill", "tab" to "Tab card")
    /**
     * Animation id/label pairs; nothing in this object reads them.
     */
    val ANIMS = listOf("slide" to "Slide in", "slider" to "From the right",
        "rise" to "Rise up", "drop" to "Drop in", "glide" to "Slow glide",
        "wipe" to "Wipe", "fade" to "Fade", "none" to "None")

    // ── crude text width estimator ──
    private fun charW(c: Char) = when {
        /**
         * Each width is a fraction of the font size, so estW scales the sum of these fractions by
         * the size.
         */
        c == ' ' -> .3
        c in 'A'..'Z' -> if ("MW".contains(c)) .98 else if ("IJ".contains(c)) .4 else .76
        c in 'a'..'z' -> if ("mw".contains(c)) .94 else if ("ijlft".contains(c)) .36 else .64
        c in '0'..'9' -> .66
        c == '@' -> .92
        else -> if ("._,:;!'|".contains(c)) .34 else .62
    }
    fun estW(t: String, size: Double, font: String = "Arial Black"): Double {
        var s = 0.0; for (c in t) s += charW(c)
        return s * size * (if (font == "Arial Black") 1.0 else 0.84)
    }

    /** Mini platform glyphs drawn as filled shapes; bg is drawn on top to knock out details. */
    private fun glyph(p: DrawOps, plat: String, cx: Double, cy: Double, s: Double, fg: String, bg: String) {
        // Draws a mark centred on (cx, cy) inside a box of side s; an unknown platform falls
        // through to the "X" text.
        when (plat) {
            "youtube" -> {
                // Filled rounded body, then a bg-coloured triangle on top that cuts the play arrow
                // out of it.
                p.roundRect(cx - s / 2, cy - .35 * s, s, .7 * s, .2 * s, fg)
                p.polygon(listOf(cx - .12 * s to cy - .18 * s,
                                 cx + .2 * s to cy,
                                 cx - .12 * s to cy + .18 * s), bg)
            }
            "instagram" -> {
                // A fill alpha of 0 with an fg stroke leaves only the outline, both for this frame
                // and for the lens ring below.
                p.roundRect(cx - .44 * s, cy - .44 * s, .88 * s, .88 * s, .26 * s, fg, 0.0, stroke = .06 * s, sc = fg)
                p.roundRect(cx - .2 * s, cy - .2 * s, .4 * s, .4 * s, .2 * s, fg, 0.0, stroke = .06 * s, sc = fg)
                p.roundRect(cx + .18 * s, cy - .3 * s, .1 * s, .1 * s, .05 * s, fg)
            }
            "tiktok" -> {
                // Draws the same note three times, offset left in cyan, offset right in red, then
                // unshifted in fg last, so the two colours show as edges.
                for ((dx, col) in listOf(-.04 * s to "#25f4ee", .04 * s to "#fe2c55", 0.0 to fg)) {
                    p.roundRect(cx + .02 * s + dx, cy - .45 * s, .14 * s, .62 * s, 0.0, col)
                    p.roundRect(cx - .32 * s + dx, cy + .02 * s, .4 * s, .34 * s, .17 * s, col)
                    p.polygon(listOf(cx + .16 * s + dx to cy - .45 * s,
                                     cx + .42 * s + dx to cy - .3 * s,
                                     cx + .42 * s + dx to cy - .14 * s,
                                     cx + .16 * s + dx to cy - .26 * s), col)
                }
            }
            "facebook" -> p.text(cx + .04 * s, cy + .08 * s, "f", 1.15 * s, fg, 5, "Arial Black")
            "twitch" -> {
                p.roundRect(cx - .42 * s, cy - .45 * s, .84 * s, .72 * s, .08 * s, fg)
                p.polygon(listOf(cx - .3 * s to cy + .26 * s,
                                 cx - .02 * s to cy + .26 * s,
                                 cx - .3 * s to cy + .5 * s), fg)
                // The two bg bars are painted over the body to form the eye slits, so they must
                // follow it.
                p.roundRect(cx - .16 * s, cy - .28 * s, .1 * s, .3 * s, 0.0, bg)
                p.roundRect(cx + .08 * s, cy - .28 * s, .1 * s, .3 * s, 0.0, bg)
            }
            else -> p.text(cx, cy + .04 * s, "X", .95 * s, fg, 5, "Arial Black")
        }
    }

    /**
     * Build draw ops (JSONArray) for a template.
     * @param title0 handle text, "@yourusername" when empty
     * @param sub caption text, "FOLLOW ME ON <platform>" when empty
     */
    fun build(tpl: String, title0: String, sub: String, plat: String,
              font: String = "", color: String = "", size: Double = 1.0): JSONArray {
        // Only the colour and word fall back to youtube; glyph still receives the raw plat, so an
        // unknown platform gets the "X" mark on youtube red.
        val pl = PLATFORMS[plat] ?: PLATFORMS.getValue("youtube")
        val col = pl.color
        val t2 = sub.ifEmpty { "FOLLOW ME ON ${pl.word}" }
        // Clamps the text scale, so 2.0 becomes 1.6 and 0.3 becomes 0.6.
        val z = size.coerceIn(0.6, 1.6)
        val t1 = title0.ifEmpty { "@yourusername" }
        val P = DrawOps()
        when (tpl) {
            // ── Dark pill: name on a dark rounded bar, logo on the left ──
            "darkpill" -> {
                val logo = 138.0; val pad = 56.0
                val szN = 38 * z
                // Width is the logo area plus 92% of the estimated handle width plus end padding;
                // an empty font is measured as Arial, which applies the 0.84 factor.
                val barW = logo + estW(t1, szN, font.ifEmpty { "Arial" }) * .92 + pad
                // A radius of 56 is half the 112 height, which gives fully round ends.
                P.roundRect(0.0, 0.0, barW, 112.0, 56.0, "#262c38", .96)
                // bg matches the bar colour, so glyph cut-outs blend into the bar.
                glyph(P, plat, 68.0, 56.0, 62.0, "#ffffff", "#262c38")
                P.text(logo, 56.0, t1, szN, color.ifEmpty { "#9aa1ad" },
                       font = font.ifEmpty { "Arial" }, weight = if (font.isNotEmpty()) 700 else 400)
            }
            // ── Slant card: a skewed white card with a round logo badge ──
            "slant" -> {
                val logo = 128.0; val pad = 76.0
                // The card is sized to whichever line is wider, the 17px caption or the scaled
                // handle.
                val tw = maxOf(estW(t2, 17.0, "Arial"), estW(t1, 32 * z, font.ifEmpty { "Arial" }))
                val barW = logo + tw + pad
                // A black shadow at 22% alpha with blur, offset a few pixels from the card, drawn
                // first so the card covers it.
                P.polygon(listOf(8.0 to 6.0, barW - 40 to 6.0, barW + 6 to 110.0,
                                 30.0 to 110.0), "#000000", .22, blur = 8.0)
                P.polygon(listOf(0.0 to 0.0, barW - 46 to 0.0, barW to 104.0,
                                 24.0 to 104.0), "#ffffff", stroke = 3.0, sc = col)
                P.roundRect(14.0, 6.0, 92.0, 92.0, 46.0,
                            "#ffffff", stroke = 4.0, sc = col)
                P.roundRect(20.0, 12.0, 80.0, 80.0, 40.0, col)
                glyph(P, plat, 60.0, 52.0, 46.0, "#ffffff", col)
                val tx = logo
                // Rewrites only a caption that starts with "FOLLOW ME ON", which includes the
                // default one; any other caption is shown unchanged.
                P.text(tx, 34.0, t2.replace(Regex("^FOLLOW ME ON"), "FIND ME ON"),
                       17.0, "#222222", weight = 400)
                // The handle is italic only when no font was given.
                P.text(tx, 70.0, t1, szN = 32 * z, color = color.ifEmpty { "#111111" },
                       font = font.ifEmpty { "Arial" }, italic = font.isEmpty())
            }
            // ── Soft pill: a light pill with a round logo disc ──
            "softpill" -> {
                val logo = 96.0; val pad = 44.0
                // 26px gap after the logo disc, then 92% of the handle width, then padding.
                val barW = logo + 26 + estW(t1, 30 * z, font.ifEmpty { "Arial" }) * .92 + pad
                // Shadow offset 4px right and 8px down from the pill drawn next; both start under
                // the logo disc.
                P.roundRect(56.0, 26.0, barW - 56, 62.0, 31.0,
                            "#000000", .18, blur = 7.0)
                P.roundRect(52.0, 18.0, barW - 52, 62.0, 31.0,
                            "#f2f2f2")
                // Disc built as blurred shadow, white ring, then an accent disc inset by 8px.
                P.roundRect(2.0, 6.0, logo, logo, logo / 2, "#000000", .2, blur = 6.0)
                P.roundRect(0.0, 0.0, logo, logo, logo / 2, "#ffffff")
                P.roundRect(8.0, 8.0, logo - 16, logo - 16, (logo - 16) / 2, col)
                glyph(P, plat, logo / 2, logo / 2, 44.0, "#ffffff", col)
                P.text(logo + 26, logo / 2 + 1, t1, 30 * z,
                       color.ifEmpty { "#9a9a9a" },
                       font = font.ifEmpty { "Arial" }, weight = if (font.isNotEmpty()) 700 else 400)
            }
            // ── Tab card: platform tab above a rounded name pill ──
            else -> {
                val logo = 82.0; val tab = 30.0; val pad = 40.0
                // The tab is as wide as the 15px caption plus padding.
                val tw = estW(t2, 15.0, "Arial")
                val sz = 34 * z
                // Measured in Arial Black by default, so no 0.84 factor applies; 106 covers the
                // logo and left inset.
                val pillW = 106 + estW(t1, sz, font.ifEmpty { "Arial Black" })
                P.roundRect(62.0, 0.0, tw + pad, tab, 10.0, col)
                P.text(82.0, 15.0, t2, 15.0, "#ffffff")
                P.roundRect(40.0, 26.0, pillW + pad - pad, 74.0, 18.0,
                            "#ffffff", .94, stroke = 3.0, sc = col)
                // Drawn after the pill so the logo circle overlaps the pill's left end.
                P.roundRect(0.0, 22.0, logo, logo, logo / 2, col, stroke = 4.0, sc = "#ffffff")
                glyph(P, plat, logo * .5, 63.0, 40.0, "#ffffff", col)
                // With no colour given, the handle uses the platform accent.
                P.text(104.0, 63.0, t1, sz,
                       color.ifEmpty { col }, font = font.ifEmpty { "Arial Black" }, weight = 900)
            }
        }
        // Returns the array DrawOps filled; each build call uses a fresh DrawOps, so no state
        // carries over between calls.
        return P.ops
    }

    /**
     * Each method appends one JSONObject to ops, with "t" naming the shape; stroke width is stored
     * as "bw" and stroke colour as "bc".
     */
    private class DrawOps {
        val ops = JSONArray()
        fun roundRect(x: Double, y: Double, w: Double, h: Double, r: Double, color: String,
                      alpha: Double = 1.0, stroke: Double = 0.0, sc: String = "#ffffff",
                      blur: Double = 0.0) = ops.put(JSONObject().put("t", "rr")
            .put("x", x).put("y", y).put("w", w).put("h", h).put("r", r)
            .put("color", color).put("alpha", alpha).put("bw", stroke).put("bc", sc)
            .put("blur", blur))
        fun polygon(pts: List<Pair<Double, Double>>, color: String, alpha: Double = 1.0,
                    stroke: Double = 0.0, sc: String = "#ffffff", blur: Double = 0.0) = ops.put(
            JSONObject().put("t", "poly")
                .put("pts", JSONArray(pts.map { JSONArray(listOf(Math.round(it.first), Math.round(it.second))) }))
                .put("color", color).put("alpha", alpha).put("bw", stroke).put("bc", sc)
                .put("blur", blur))
        /**
         * Text ops always carry alpha 1, border width 0 and a black border colour, whatever the
         * caller passes.
         */
        fun text(x: Double, y: Double, text: String, szN: Double, color: String, an: Int = 4,
                 font: String = "Arial", weight: Int = 700, italic: Boolean = false) = ops.put(
            JSONObject().put("t", "text").put("x", x).put("y", y).put("text", text)
                .put("size", szN).put("color", color).put("an", an).put("font", font)
                .put("alpha", 1).put("bw", 0).put("bc", "#000000").put("italic", italic)
                .put("weight", weight))
    }
}
