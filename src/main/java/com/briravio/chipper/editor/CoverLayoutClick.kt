package com.briravio.chipper.editor

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A cover layout tile's click, as CoverEditorLayoutsAction hands it on: applies the layout [key] in
 * [scope], as LayoutsTrayContent's own tile does.
 */
@Suppress("UNCHECKED_CAST")
fun onLayoutClick(scope: CoroutineScope, model: CoverModel, grab: Function2<*, *, *>, key: String, bitmap: Function2<*, *, *>,
                  layout: Pair<*, *>, hook: String): Any? = scope.launch {
    applyLayoutPreset(model, grab as suspend (Double) -> Triple<String, Int, Int>?, key, bitmap as suspend (String) -> Bitmap?,
        layout as Pair<String, (String, Int, Int, String) -> List<JSONObject>>, hook)
}
