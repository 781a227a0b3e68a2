package com.briravio.chipper.editor

import android.graphics.Bitmap
import org.json.JSONArray
import org.json.JSONObject

/** A layer's crop [x, y, w, h] in fractions of its source; the whole source when it has none. */
fun crop(l: JSONObject): DoubleArray =
    l.optJSONArray("crop")?.let { doubleArrayOf(it.optDouble(0), it.optDouble(1), it.optDouble(2), it.optDouble(3)) }
        ?: doubleArrayOf(0.0, 0.0, 1.0, 1.0)

fun putCrop(l: JSONObject, c: DoubleArray) { l.put("crop", JSONArray(c.toList())) }

/** The size of a layer's source in pixels: the video's, or its picture's (else its known aspect). */
fun objSrc(m: EdModel, l: JSONObject, images: Map<String, Bitmap>): Pair<Double, Double> {
    if (l.optString("kind") == "video") return m.srcW.toDouble() to m.srcH.toDouble()
    val f = l.optString("file")
    return images[f]?.let { it.width.toDouble() to it.height.toDouble() } ?: ((m.imgAr[f] ?: 1f).toDouble() to 1.0)
}

/** Fits each full keyframe [t, x, y, w, h] of a video layer to the layer's shape, as fitCrop does its crop. */
fun refitKeys(m: EdModel, l: JSONObject, images: Map<String, Bitmap>) {
    val ka = l.optJSONArray("keys") ?: return
    for (i in 0 until ka.length()) {
        val k = ka.getJSONArray(i)
        if (k.length() != 5) continue
        val one = JSONObject().put("w", l.optDouble("w", 1080.0)).put("h", l.optDouble("h", 1920.0))
            .put("crop", JSONArray(listOf(k.getDouble(1), k.getDouble(2), k.getDouble(3), k.getDouble(4))))
        m.fitCrop(one)
        ka.put(i, JSONArray(listOf(k.getDouble(0)) + crop(one).toList()))
    }
}

/**
 * Gives a video or picture layer the shape [r] (width / height); null fills the 9:16 screen. A video
 * keeps its width and centre (its height at most the screen's), and its crop starts again from the
 * whole source, as a frame's does, fitted with its keys to the new shape. A picture's crop becomes the
 * biggest centred part of that shape. The caller commits.
 */
fun setRatio(m: EdModel, l: JSONObject, r: Double?, images: Map<String, Bitmap>) {
    if (l.optString("kind") == "video") {
        if (r == null) l.put("x", 0).put("y", 0).put("w", 1080).put("h", 1920)
        else {
            val w0 = l.optDouble("w", 1080.0); val h0 = l.optDouble("h", 1920.0)
            var w = w0; var h = w / r
            if (h > 1920) { h = 1920.0; w = h * r }
            l.put("x", Math.round(l.optDouble("x") + (w0 - w) / 2)).put("y", Math.round(l.optDouble("y") + (h0 - h) / 2))
                .put("w", Math.round(w)).put("h", Math.round(h))
        }
        putCrop(l, doubleArrayOf(0.0, 0.0, 1.0, 1.0))
        m.fitCrop(l); refitKeys(m, l, images)
    } else {
        val (nw, nh) = objSrc(m, l, images)
        val want = r ?: (9.0 / 16); val ar = nw / nh
        val (cw, ch) = if (want > ar) 1.0 to ar / want else want / ar to 1.0
        putCrop(l, doubleArrayOf((1 - cw) / 2, (1 - ch) / 2, cw, ch))
        if (r == null) l.put("x", 540).put("y", 960).put("w", 1080)
    }
}
