/*
 * Combines the scene's "fx" JSON entries into one FxLook for a given absolute time, and paints its
 * vignette and flash overlays. at() starts from identity values and folds in every entry whose
 * time window holds the scene-relative time. Scale and colour gains multiply, offsets and
 * brightness add, and vignette, noise, shift and flash keep their largest value. drawTop reads
 * only vignette, flash and flashColor.
 */
package com.briravio.chipper.editor

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Live post/color filters sampled for the current time. Defaults are identity. */
class FxLook {
    var scale = 1f; var dx = 0f; var dy = 0f     // zoom / shake
    var sat = 1f; var r = 1f; var g = 1f; var b = 1f; var contrast = 1f; var bright = 0f
    var shift = 0f; var noise = 0f; var vignette = 0f; var flash = 0f
    var flashColor = Color.WHITE

    // true when no effect is active
    val none get() = scale == 1f && dx == 0f && dy == 0f && sat == 1f && r == 1f && g == 1f &&
        b == 1f && contrast == 1f && bright == 0f && shift == 0f && noise == 0f && vignette == 0f &&
        flash == 0f

    companion object {
        /**
         * Shared instance returned when there are no effects, so callers should read it but never
         * change its fields.
         */
        val NONE = FxLook()

        fun at(m: EdModel, tAbs: Double): FxLook {
            val arr = m.scene.optJSONArray("fx") ?: return NONE
            if (arr.length() == 0) return NONE
            // Entry start and dur are measured from m.start; missing values default to start 0,
            // dur 0.5 and amt 0.7.
            val ts = tAbs - m.start
            val f = FxLook()
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                val s = e.optDouble("start", 0.0); val du = e.optDouble("dur", 0.5)
                // Both window ends are inclusive, so an entry is active exactly at start and at
                // start + dur.
                if (ts < s || ts > s + du) continue
                val amt = e.optDouble("amt", 0.7).toFloat()
                when (e.optString("type")) {
                    "shake" -> {
                        // amt 0.5 gives mag 13; any amt below about 0.154 is raised to the floor
                        // of 4.
                        val mag = max(4f, 26f * amt)
                        f.scale *= (W + 2f * mag) / W
                        // Different rates (61 vs 53) keep the horizontal and vertical jitter out
                        // of step.
                        f.dx += sin(ts * 61f).toFloat() * mag
                        f.dy += cos(ts * 53f).toFloat() * mag
                    }
                    "zoom"  -> f.scale *= (1f + 0.35f * amt)
                    "dark"  -> { f.bright -= 0.12f * amt; f.contrast *= (1f + 0.15f * amt); f.vignette = max(f.vignette, 0.6f + 0.3f * amt) }
                    "bw"    -> { f.sat = 0f; f.contrast *= (1f + 0.3f * amt) }
                    "blue"  -> { f.r *= (1f - 0.35f * amt); f.g *= (1f - 0.15f * amt); f.b *= (1f + 0.15f * amt); f.sat *= (1f - 0.5f * amt); f.bright -= 0.05f * amt }
                    "red"   -> { f.r *= 1.1f; f.g *= (1f - 0.5f * amt); f.b *= (1f - 0.5f * amt); f.vignette = max(f.vignette, 0.55f) }
                    "fry"   -> { f.sat *= (1f + 2f * amt); f.contrast *= (1f + 0.6f * amt); f.noise = max(f.noise, 0.08f * amt) }
                    "glitch"-> { f.shift = max(f.shift, max(4f, 18f * amt)); f.noise = max(f.noise, 0.12f * amt) }
                    "flash" -> {
                        // Falls linearly from 1 at the entry start to 0 at its end; halfway
                        // through with amt 0.7 this gives min(1, 0.82) * 0.5 = 0.41.
                        val fall = (1f - ((ts - s) / du).toFloat()).coerceIn(0f, 1f)
                        f.flash = max(f.flash, min(1f, 0.4f + 0.6f * amt) * fall)
                        // The last active flash entry sets the colour.
                        f.flashColor = Overlay.color(e.optString("color"), Color.WHITE)
                    }
                }
            }
            return f
        }

        private val p = Paint(Paint.ANTI_ALIAS_FLAG)

        /** Draws the full-screen overlays (vignette, flash). */
        fun drawTop(c: Canvas, fx: FxLook, w: Float, h: Float) {
            if (fx.vignette > 0f) {
                // Clear until a third of the radius (0.75 * h), then darkens toward the edge;
                // CLAMP keeps corners past the radius fully dark.
                p.shader = RadialGradient(
                    w / 2f, h / 2f, h * 0.75f,
                    intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT, Color.argb((fx.vignette * 255).toInt().coerceIn(0, 255), 0, 0, 0)),
                    floatArrayOf(0f, 0.33f, 1f), Shader.TileMode.CLAMP
                )
                c.drawRect(0f, 0f, w, h, p); p.shader = null
            }
            // Alpha is set after color because setting the color also replaces the paint's alpha.
            if (fx.flash > 0f) { p.color = fx.flashColor; p.alpha = (fx.flash * 255).toInt().coerceIn(0, 255); c.drawRect(0f, 0f, w, h, p) }
        }
    }
}
