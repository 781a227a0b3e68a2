package com.briravio.chipper.editor

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.min

/**
 * Stands in for the video compositor, the GPU renderer that [Frame], [Quad], [FxLook.at] and
 * [Shapes.glId] were made for, which this project does not have. It paints a frame plainly on a
 * canvas, with no video in it: the background colour (or its top-to-bottom gradient), then each
 * quad as a flat panel in its place, masked to its shape (the GL mask id, else its polygon),
 * faded, dimmed and bordered as asked. The look's zoom and shake move the panels; its colours,
 * and blur, are not shown.
 */
object FrameStandIn {
    private const val PANEL = 0xFF3A3F4B.toInt()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    /** Paints [f] at [k] canvas pixels per frame pixel (the frame is W by H). */
    fun draw(c: Canvas, f: Frame, k: Float) {
        fill.shader = f.bg2?.let { LinearGradient(0f, 0f, 0f, H * k, f.bg, it, Shader.TileMode.CLAMP) }
        fill.color = f.bg; c.drawRect(0f, 0f, W * k, H * k, fill); fill.shader = null
        f.bgImage?.let { c.drawBitmap(it, null, RectF(0f, 0f, W * k, H * k), null) }
        if (f.bgDim > 0f) { fill.color = Color.argb((f.bgDim * 255).toInt(), 0, 0, 0); c.drawRect(0f, 0f, W * k, H * k, fill) }
        c.save(); c.scale(k, k)
        c.translate(f.fx.dx, f.fx.dy); c.scale(f.fx.scale, f.fx.scale, W / 2, H / 2)
        for (q in f.quads) {
            val p = outline(q)
            fill.color = PANEL; fill.alpha = (q.alpha * 255).toInt().coerceIn(0, 255); c.drawPath(p, fill)
            if (q.dim > 0f) { fill.color = Color.BLACK; fill.alpha = (q.alpha * q.dim * 255).toInt().coerceIn(0, 255); c.drawPath(p, fill) }
            if (q.border > 0f) { edge.color = q.bcolor; edge.strokeWidth = q.border; c.drawPath(p, edge) }
        }
        fill.alpha = 255
        c.restore()
    }

    private fun outline(q: Quad) = Path().apply {
        when (q.shape) {
            0 -> addRect(q.x, q.y, q.x + q.w, q.y + q.h, Path.Direction.CW)
            1 -> { val r = q.radius.coerceIn(0f, .5f) * min(q.w, q.h); addRoundRect(q.x, q.y, q.x + q.w, q.y + q.h, r, r, Path.Direction.CW) }
            2 -> addOval(q.x, q.y, q.x + q.w, q.y + q.h, Path.Direction.CW)
            else -> q.pts?.let { p ->
                moveTo(q.x + p[0], q.y + p[1])
                for (i in 2 until p.size step 2) lineTo(q.x + p[i], q.y + p[i + 1])
                close()
            }
        }
    }
}
