/*
 * Draws one selectable animation tile per (key, label) pair, marking the one that matches the
 * caption's anim value and writing the tapped key back into the caption before calling m.commit().
 */
package com.briravio.chipper.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

import org.json.JSONObject

@Composable
internal fun RowScope.CaptionAnimRow(
    anims: List<Pair<String, String>>,
    caption: JSONObject, style: JSONObject,
    family: FontFamily, m: EdModel,
) {
    for ((key, label) in anims) {
        // A caption with no anim value counts as "auto", so a tile keyed "auto" shows as selected.
        val sel = (caption.optString("anim").ifEmpty { "auto" }) == key
        CapAnimTile(key, label, sel,
            col(style.optString("color", "#ffffff")),
            col(style.optString("hi", "#ffe11a"), Color.Yellow),
            family) {
            caption.put("anim", key)
            m.commit()
        }
    }
}
