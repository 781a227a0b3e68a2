/*
 * Handles one pointer drag over a layer's crop rectangle, stored as fractions of the overlay size.
 * A press inside moves the rectangle, and a press near its bottom-right corner resizes it. Each
 * pointer event writes the new crop into the layer and increments m.rev, and m.commit() runs once
 * after all pointers lift.
 */
package com.briravio.chipper.editor

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.roundToInt

internal suspend fun AwaitPointerEventScope.cropDrag(
    vid: Boolean, l: JSONObject, m: EdModel, images: Map<String, Bitmap>,
    ui: EdUi, tNow: State<Double>,
) {
    val down = awaitFirstDown()
    val fx = down.position.x / size.width
    val fy = down.position.y / size.height
    val anim = vid && (l.optJSONArray("keys")?.length() ?: 0) > 0
    // For an animated video layer, the crop at the current time is written first, so the drag
    // starts from what is on screen.
    if (anim) putCrop(l, m.cropAt(l, tNow.value))
    val initial = crop(l)
    fun near(a: Double, b: Double) = abs(a - b) < 0.07
    // Corner tolerance is 0.07 of the overlay in each axis, and the corner test wins over the
    // inside test.
    val isCorner = near(fx.toDouble(), initial[0] + initial[2]) && near(fy.toDouble(), initial[1] + initial[3])
    val inside = fx >= initial[0] && fx <= initial[0] + initial[2] && fy >= initial[1] && fy <= initial[1] + initial[3]
    // Presses elsewhere are ignored, and nothing is committed.
    if (!(isCorner || inside)) return

    val (natW, natH) = objSrc(m, l, images)
    while (true) {
        val ev = awaitPointerEvent()
        val ch = ev.changes.first()
        val ix = ch.position.x / size.width
        val iy = ch.position.y / size.height
        if (!isCorner) {
            // Moving keeps the size and clamps the origin, so a width of 0.4 allows x from 0 to
            // 0.6.
            putCrop(l, doubleArrayOf(
                (initial[0] + ix - fx).coerceIn(0.0, 1.0 - initial[2]),
                (initial[1] + iy - fy).coerceIn(0.0, 1.0 - initial[3]),
                initial[2], initial[3]))
        } else {
            // Resizing keeps the top-left fixed, with a minimum of 0.05 and no overflow past the
            // right or bottom edge.
            var nw = (initial[2] + ix - fx).coerceIn(0.05, 1.0 - initial[0])
            var nh = (initial[3] + iy - fy).coerceIn(0.05, 1.0 - initial[1])
            if (ui.lock) {
                // The aspect is in source pixels; if the derived height overflows the bottom, the
                // height is capped and the width is recomputed from it.
                val aspect = initial[2] * natW / (initial[3] * natH)
                nh = nw * natW / aspect / natH
                if (initial[1] + nh > 1.0) { nh = 1.0 - initial[1]; nw = nh * natH * aspect / natW }
            }
            putCrop(l, doubleArrayOf(initial[0], initial[1], nw, nh))
            if (vid && !ui.lock) {
                // Without the lock, the layer height follows the crop's pixel ratio, clamped to
                // 80..1920.
                l.put("h", (l.optDouble("w") * (nh * natH) / (nw * natW)).coerceIn(80.0, 1920.0).roundToInt())
                refitKeys(m, l, images)
            }
            if (vid) m.fitCrop(l)
        }
        if (anim) m.setKey(l, tNow.value)
        m.rev++
        ch.consume()
        if (ev.changes.none { it.pressed }) break
    }
    m.commit()
}
