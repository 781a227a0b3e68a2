package com.briravio.chipper.editor

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies a layout: ensures there's a background (grabs a frame if the background has no source),
 * sets the blur/brightness for the layout, then replaces the editable layers.
 */
internal suspend fun applyLayout(
    model: CoverModel,
    grab: suspend (tSec: Double) -> Triple<String, Int, Int>?,
    k: String,
    bitmap: suspend (src: String) -> Bitmap?,
    v: Pair<String, (String, Int, Int, String) -> List<JSONObject>>,
    hook: String
) {
        var src = model.bg().optString("src")
        var nw = model.bg().optInt("nw", 16)
        var nh = model.bg().optInt("nh", 9)
        // If grab returns null, src stays empty and the layers are still built with the stored
        // size or the 16:9 default.
        if (src.isEmpty()) {
            val g = grab(model.d.optDouble("t", 0.0))
            if (g != null) {
                src = g.first
                nw = g.second
                nh = g.third
                model.bg().put("src", src).put("nw", nw).put("nh", nh)
                bitmap(src)
            }
        }
        model.bg().put("blur", when (k) {
            "card", "versus" -> 22
            else -> 0
        }).put("bright", when (k) {
            "card", "versus" -> 0.7
            "split" -> 1.0
            else -> 1.05
        })
        val arr = JSONArray()
        // The builder's output replaces the whole layers array, so no earlier layer survives.
        v.second(src, nw, nh, hook).forEach { arr.put(it) }
        model.d.put("layers", arr).put("layout", k)
        // Clear the selection, since it may refer to a layer the new array no longer holds.
        model.sel = null
        model.commit()
}

/** A layout tile's tap: applies the layout in [scope] (the split-out twin of LayoutsTrayContent's). */
internal fun onLayoutClick(scope: CoroutineScope, model: CoverModel, grab: suspend (Double) -> Triple<String, Int, Int>?, k: String,
                           bitmap: suspend (String) -> Bitmap?, v: Pair<String, (String, Int, Int, String) -> List<JSONObject>>, hook: String): Any? = scope.launch {
    applyLayout(model, grab, k, bitmap, v, hook)
}
