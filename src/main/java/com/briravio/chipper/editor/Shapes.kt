package com.briravio.chipper.editor

import android.graphics.Path
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin

/**
 * The shape catalogue and its geometry. `points` gives each shape's outline as a polygon
 * in pad-local coords, scaled with w,h; `path` turns it into an Android Path.
 */
object Shapes {
    /** name → label. */
    val ALL: List<Pair<String, String>> = listOf(
        "rect" to "Square", "round" to "Rounded", "pill" to "Pill", "circle" to "Circle",
        "heart" to "Heart", "star" to "Star", "hexagon" to "Hexagon", "diamond" to "Diamond",
        "arch" to "Arch", "squircle" to "Squircle")

    /** GL mask ids: rect 0, round and pill share 1, circle 2; every other shape is -1. */
    fun glId(shape: String): Int = when (shape) {
        "rect" -> 0; "round", "pill" -> 1; "circle" -> 2; else -> -1
    }

    /** HUD-space outline (x,y in px, 0,0 origin). radius = corner fraction (round rect). */
    fun path(shape: String, x: Float, y: Float, w: Float, h: Float, radius: Float = 0.12f): Path {
        val p = Path()
        points(shape, w, h, radius).forEachIndexed { i, (px, py) ->
            if (i == 0) p.moveTo(x + px, y + py) else p.lineTo(x + px, y + py)
        }
        p.close()
        return p
    }

    /** Vertices of the shape's outline in [0..w, 0..h] pad-local coords, as a polygon
     *  (curves sampled densely). Unknown shapes give a plain rect. */
    fun points(shape: String, w: Float, h: Float, radius: Float = 0.12f): List<Pair<Float, Float>> {
        // Shorter side bounds the corner radii, so corners never overlap on either axis.
        val short = min(w, h)
        return when (shape) {
            "rect" -> listOf(0f to 0f, w to 0f, w to h, 0f to h)
            "round" -> {
                // Radius is a fraction of the shorter side, capped at half; e.g. w=200, h=100,
                // radius 0.12 gives r=12.
                val r = (radius.coerceIn(0f, 0.5f) * short)
                roundedRect(w, h, r, r, r, r)
            }
            "pill" -> { val r = short / 2; roundedRect(w, h, r, r, r, r) }
            "circle" -> buildList {
                val n = 96
                for (i in 0 until n) {
                    val t = 2 * PI * i / n
                    add((w / 2 + w / 2 * cos(t)).toFloat() to (h / 2 + h / 2 * sin(t)).toFloat())
                }
            }
            "squircle" -> fit(buildList {
                val n = 96
                for (i in 0 until n) {
                    val t = 2 * PI * i / n
                    val c = cos(t); val s = sin(t)
                    // Taking the square root of cos and sin gives |x|^4 + |y|^4 = 1, a
                    // superellipse with exponent 4.
                    add((sign(c) * abs(c).pow(0.5)) to (sign(s) * abs(s).pow(0.5)))
                }
            }, w, h)
            "arch" -> { val r = min(w / 2, h); roundedRect(w, h, r, r, 0f, 0f) }
            "heart" -> fit(buildList {
                val n = 120
                for (i in 0 until n) {
                    val t = 2 * PI * i / n
                    val x = 16 * sin(t).pow(3)
                    // Negated so the lobes sit at the top and the point at the bottom in y-down
                    // screen coords.
                    val y = -(13 * cos(t) - 5 * cos(2 * t) - 2 * cos(3 * t) - cos(4 * t))
                    add(x to y)
                }
            }, w, h)
            "star" -> fit(buildList {
                val outer = 1.0; val inner = 0.48
                for (i in 0 until 10) {
                    // Starts at -90°, which is the top in y-down coords, and steps 36° so outer
                    // and inner radii alternate.
                    val t = PI * (-90 + i * 36) / 180
                    val rr = if (i % 2 == 1) inner else outer
                    add(rr * cos(t) to rr * sin(t))
                }
            }, w, h)
            "hexagon" -> fit(buildList {
                // Vertices every 60° starting at 0° give flat top and bottom edges; fit then
                // stretches them to fill h.
                for (i in 0 until 6) { val t = PI * i / 3; add(cos(t) to sin(t)) }
            }, w, h)
            "diamond" -> listOf(w / 2 to 0f, w to h / 2, w / 2 to h, 0f to h / 2)
            else -> listOf(0f to 0f, w to 0f, w to h, 0f to h)
        }
    }

    /** Scale a shape's points so their bounding box fills [0..w, 0..h]. */
    private fun fit(unit: List<Pair<Double, Double>>, w: Float, h: Float): List<Pair<Float, Float>> {
        // Each unit outline has a nonzero width and height, so these ranges never divide by zero.
        val minX = unit.minOf { it.first }; val maxX = unit.maxOf { it.first }
        val minY = unit.minOf { it.second }; val maxY = unit.maxOf { it.second }
        return unit.map { (ux, uy) ->
            ((ux - minX) / (maxX - minX) * w).toFloat() to ((uy - minY) / (maxY - minY) * h).toFloat()
        }
    }

    /** Rounded-rect vertices; tl/tr/br/bl = corner radii (top-left/top-right/bottom-right/bottom-left). */
    private fun roundedRect(w: Float, h: Float, tl: Float, tr: Float, br: Float, bl: Float): List<Pair<Float, Float>> {
        val out = ArrayList<Pair<Float, Float>>()
        fun arc(cx: Float, cy: Float, r: Float, a0: Double) {
            // A zero radius adds the single corner point (cx, cy).
            if (r <= 0f) {
                out += (cx + cos(a0).toFloat() * r) to (cy + r * sin(a0).toFloat()); return
            }
            // Nine samples cover a quarter turn from a0, including both ends.
            for (i in 0 until 9) {
                val a = a0 + PI / 2 * i / 8
                out += (cos(a).toFloat() * r + cx) to (sin(a).toFloat() * r + cy)
            }
        }
        // Corners run top-left, top-right, bottom-right, bottom-left, and each arc goes clockwise
        // on screen, so the outline stays in order.
        arc(tl, tl, tl, PI)              // top-left
        arc(w - tr, tr, tr, -PI / 2)     // top-right
        arc(w - br, h - br, br, 0.0)     // bottom-right
        arc(bl, h - bl, bl, PI / 2)      // bottom-left
        return out
    }
}
