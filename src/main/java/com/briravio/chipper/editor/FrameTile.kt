/*
 * Draws one clickable 64 dp column per entry in EdData.FRAMES, each with a canvas preview and the
 * frame's label. Each preview comes from EdData.buildFrame and is scaled onto a small canvas by
 * one factor. Tapping a tile saves the name and handle to prefs, applies that frame to the model,
 * commits it and shows a toast.
 */
package com.briravio.chipper.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.briravio.chipper.net.Prefs
import com.briravio.chipper.ui.Toaster
import com.briravio.chipper.ui.mint

import org.json.JSONObject

/** Frame picker row: one miniature portrait preview per frame layout. */
@Composable
internal fun RowScope.FrameTile(
    model: EdModel, prefs: Prefs, toaster: Toaster,
    fullName: MutableState<String>, fullHandle: MutableState<String>, acc: String,
) {
    EdData.FRAMES.forEach { (key, label) ->
        // Rebuild the preview only when the frame key, name, handle or hook changes.
        val f = remember(key, fullName.value, fullHandle.value, model.hook) {
            // Blank name and hook fall back to fixed sample text, so the preview never shows empty
            // captions.
            EdData.buildFrame(key, fullName.value.ifBlank { "Skill Issue" }, fullHandle.value, acc, model.hook.ifBlank { "He really did that" })
        }
        Column(
            modifier = Modifier.width(64.dp).clickable {
                // The raw values, even blank ones, are wrapped in a JSONObject under "v".
                prefs.store("frame_name", JSONObject().put("v", fullName.value))
                prefs.store("frame_handle", JSONObject().put("v", fullHandle.value))
                // The name applied here falls back differently from the preview: a blank name
                // becomes the clip's "channel" field, and then "Your Channel" if that is also
                // blank.
                EdData.applyFrame(model, key, fullName.value.ifBlank { model.clip.optString("channel").ifBlank { "Your Channel" } }, fullHandle.value, acc)
                model.commit()
                toaster.show("${EdData.FRAMES[key]} frame. Press Render to use it")
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 54 by 96 dp is a 9:16 portrait ratio.
            Canvas(
                Modifier.size(54.dp, 96.dp).clip(RoundedCornerShape(6.dp)),
            ) {
                // One factor scales both axes, so the layout keeps its proportions. For example, a
                // slot at x = 100 is drawn at 100 * sx.
                val sx = size.width / W
                // background
                val bgObj = f.bg
                // Only backgrounds of type "color" use their own color. Every other type gets the
                // fixed dark gray.
                drawRect(
                    if (bgObj.optString("type") == "color") col(bgObj.optString("color")) else Color(0xFF3A3F4C),
                )
                // video slot
                val v = f.video
                // Drawn after the background so the mint video slot sits on top of it.
                drawRect(
                    mint,
                    Offset(v.getInt("x") * sx, v.getInt("y") * sx),
                    Size(v.getInt("w") * sx, v.getInt("h") * sx),
                )
                // layout preview through the real prim renderer
                Overlay.drawPrims(drawContext.canvas.nativeCanvas, JSONObject().put("prims", f.prims).put("x", 0).put("y", 0).put("scale", 1), sx, 0.0)
            }
            // The label is cut to one ellipsized line so it fits the 64 dp column.
            Text(label, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
