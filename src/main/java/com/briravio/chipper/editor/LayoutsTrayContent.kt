/*
 * Shows a strip of cover-layout previews that the user can tap to apply one. For each entry in
 * CoverDraw.LAYOUTS, the strip copies the current cover, swaps its layers for the ones that layout
 * builds from the background, and renders that copy into a small 9:16 thumbnail. A tap launches
 * applyLayout in the given scope. The entry whose name matches the cover's "layout" field gets a
 * pink border.
 */
package com.briravio.chipper.editor

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briravio.chipper.ui.pink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * grab and bitmap are passed through to applyLayout unchanged, and images is handed to
 * CoverDraw.render for each thumbnail.
 */
@Composable
internal fun LayoutsTrayContent(
    model: CoverModel,
    hook: String,
    scope: CoroutineScope,
    grab: suspend (Double) -> Triple<String, Int, Int>?,
    bitmap: suspend (String) -> Bitmap?,
    images: Map<String, Bitmap>,
) {
    Text(
        text = "A layout replaces the photos, text and stickers. Undo brings yours back.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
    )
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
    ) {
        val bg = model.bg()
        for ((name, layout) in CoverDraw.LAYOUTS) {
            // The preview is rebuilt only when the layout name, the background source or hook
            // changes, so other edits to model.d do not show up in the thumbnails until one of
            // those keys changes.
            val preview = remember(name, bg.optString("src"), hook) {
                // Round-tripping through a string gives a separate JSONObject, so the edits below
                // never touch model.d.
                JSONObject(model.d.toString()).apply {
                    // The preview's background blur is set to 0, and its layers are replaced
                    // wholesale by the layout's output.
                    getJSONObject("bg").put("blur", 0); val arr = JSONArray()
                    // When the background has no "nw" or "nh", the layout is sized as 16 by 9.
                    layout.second(bg.optString("src"), bg.optInt("nw", 16), bg.optInt("nh", 9), hook)
                        .forEach { arr.put(it) }; put("layers", arr)
                }
            }
            // The click handler is remembered so the same lambda is reused until one of its inputs
            // changes.
            Column(
                modifier = Modifier.clickable(onClick = remember(scope, model, grab, name, bitmap, layout, hook) {
                    { scope.launch { applyLayout(model, grab, name, bitmap, layout, hook) } }
                }),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .width(58.dp).aspectRatio(9f / 16f)
                        .clip(RoundedCornerShape(8.dp))
                        .border(
                            2.dp,
                            if (model.d.optString("layout") == name) pink else Color.Transparent,
                            RoundedCornerShape(8.dp),
                        ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Size: canvas px vs preview box px.
                    val onDraw = remember(images, preview) { { draw: DrawScope ->
                        images.size; val f = draw.size.width / 1080f
                        val c = draw.drawContext.canvas
                        // The preview is drawn in a space 1080 units wide. For a box 162 px wide,
                        // f = 0.15, so 1080 units shrink to 162 px. The save and restore keep that
                        // scale from reaching later drawing.
                        c.nativeCanvas.save(); c.nativeCanvas.scale(f, f)
                        CoverDraw.render(c.nativeCanvas, preview, images); c.nativeCanvas.restore()
                    } }
                    Canvas(Modifier.fillMaxSize(), onDraw = onDraw)
                }
                // The label is layout.first on one line, while the key name is only compared for
                // the border.
                Text(layout.first, fontSize = 10.5.sp, maxLines = 1)
            }
        }
    }
}
