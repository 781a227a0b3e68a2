/*
 * Draws one tappable tile per entry in EdData.PRESETS, each with a scaled thumbnail of the layers
 * the preset builds and its name below. Tapping a tile builds the preset again and writes a new
 * "layers" array into the scene. It then may set the background type, clears the selection and
 * commits the model.
 */
package com.briravio.chipper.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

internal class PresetTileRow(private val model: EdModel, private val bg: JSONObject) {
    @Composable
    fun RowScope.Content() {
        EdData.PRESETS.forEach { (name, build, gradient) ->
            val thumb = remember(name) { build(model) }
            Column(
                Modifier.width(64.dp).clickable {
                    val fresh = build(model)
                    // Preset layers first, then every existing layer except video ones
                    model.scene.put("layers", JSONArray().also { a -> fresh.forEach { a.put(it) }; model.list().filter { it.optString("kind") != "video" }.forEach { a.put(it) } })
                    // A null gradient leaves the background type as it was; any other value is
                    // stored as "type".
                    if (gradient != null) bg.put("type", gradient)
                    // The selection is reset before commit because the whole layer list has just
                    // been replaced.
                    model.sel = null; model.commit()
                },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Canvas(
                    Modifier.size(54.dp, 96.dp).clip(RoundedCornerShape(6.dp)),
                    onDraw = {
                        // Layer coordinates are in a 1080-wide space
                        val s = size.width / W
                        drawRect(if (gradient == "gradient") Color(0xFF4A2A7A) else Color(0xFF2B2F3A))
                        thumb.forEach { l ->
                            val path = Shapes.path(l.optString("shape"),
                                l.optDouble("x").toFloat() * s, l.optDouble("y").toFloat() * s,
                                l.optDouble("w").toFloat() * s, l.optDouble("h").toFloat() * s,
                                l.optDouble("radius", 0.12).toFloat())
                            // Position and size are multiplied by s, e.g. with a canvas half as
                            // wide as W, s is 0.5 and x 200 draws at 100. The radius is passed
                            // unscaled, with a default of 0.12. A new anti-aliased Paint is made
                            // for each layer on each draw.
                            drawContext.canvas.nativeCanvas.drawPath(path, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                                // Layers with role "cam" are drawn pink and all others teal.
                                color = if (l.optString("role") == "cam") 0xFFFF3D6E.toInt() else 0xFF2EE6C8.toInt()
                            })
                        }
                    })
                // A long preset name is cut to one line with an ellipsis inside the 64dp tile
                // width.
                Text(name, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
