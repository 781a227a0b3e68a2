/*
 * Wraps a layout click as a no-argument function object, so it can be passed wherever a plain
 * callback is expected.
 */
package com.briravio.chipper.editor

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class CoverEditorLayoutsAction(
    private val scope: CoroutineScope,
    private val model: CoverModel,
    private val grab: suspend (Double) -> Triple<String, Int, Int>?,
    private val key: String,
    private val bitmap: suspend (String) -> Bitmap?,
    private val layout: Pair<String, (String, Int, Int, String) -> List<JSONObject>>,
    private val hook: String,
) : Function0<Any?> {
    /**
     * Each call forwards all captured values to onLayoutClick and returns its result.
     */
    override fun invoke(): Any? = onLayoutClick(scope, model, grab, key, bitmap, layout, hook)
}
