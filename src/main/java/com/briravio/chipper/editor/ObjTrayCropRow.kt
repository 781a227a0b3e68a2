package com.briravio.chipper.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

// The lock chip; for videos also the keyframe mode picker, the key count and a button that drops
// the keys, for pictures a hint on dragging the box.
internal class ObjTrayCropRow(
    private val ui: EdUi,
    private val vid: Boolean,
    private val l: JSONObject,
    private val m: EdModel,
    private val keys: JSONArray,
    private val t: Double,
) {
    @Composable
    fun RowScope.Content() {
        val lock = ui.lock
        // Toggles from ui.lock at click time rather than the captured lock value, so a stale
        // recomposition cannot flip the chip the wrong way.
        FilterChip(selected = lock, onClick = remember(ui) {{ ui.lock = !ui.lock }}, leadingIcon = ObjTrayLockIcon(ui),
            label = ObjTrayLockLabel(ui))
        if (vid) {
            val modes = listOf("smooth" to "Smooth", "cut" to "Jump")
            // A missing or unknown kmode falls back to smooth, so only an exact "cut" shows Jump.
            val s = if (l.optString("kmode") == "cut") "cut" else "smooth"
            val onModeChange = remember(l, m) {{ v: String -> l.put("kmode", v); m.commit() }}
            Seg(modes, s, false, onModeChange)
            // Singular only at exactly one: "0 keys", "1 key", "3 keys".
            Text("${keys.length()} key${if (keys.length() == 1) "" else "s"}", fontSize = 12.sp)
            if (keys.length() > 0) {
                // t is a remember key, so the handler freezes the crop at the current time, not a
                // time from an earlier composition.
                val onClear = remember(l, m, t) {{ clearKeys(l, m, t) }}
                IconButton(onClick = onClear) { Trash(14.dp) }
            }
        } else {
            Text("Drag the box, or its corner to resize", fontSize = 12.sp)
        }
    }

    // Freezes the crop at time d into the object, then removes all keyframes.
    private fun clearKeys(obj: JSONObject, model: EdModel, d: Double) {
        // The crop is read before the keys are emptied, so it comes from the object while it still
        // has its keys.
        putCrop(obj, model.cropAt(obj, d)); obj.put("keys", JSONArray()); model.commit()
    }
}
