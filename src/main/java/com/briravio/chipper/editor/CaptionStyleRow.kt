/*
 * Lays out one clickable preview card for each entry in m.styles, showing sample text in that
 * style's font and colors with its label below. Tapping a card sets the caption's style and hidden
 * keys and drops its color and hi keys, then calls m.commit().
 */
package com.briravio.chipper.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.briravio.chipper.ui.pink

import org.json.JSONObject

@Composable
internal fun RowScope.CaptionStyleRow(m: EdModel, caption: JSONObject) {
    // The keys are copied into a list first, so the loop walks a fixed snapshot of the style
    // names.
    for (s in m.styles.keys().asSequence().toList()) {
        // A value that isn't a JSON object falls back to an empty one, so the preview uses the
        // optString defaults.
        val st = m.styles.optJSONObject(s) ?: JSONObject()
        val selected = caption.optString("style") == s
        Column(
            Modifier.width(92.dp).clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF22252E))
                .border(2.dp, if (selected) pink else Color.Transparent, RoundedCornerShape(12.dp))
                .clickable {
                    // The caption's own color and hi keys go with any style change, so no earlier
                    // per-caption colors remain.
                    caption.put("style", s).put("hidden", false)
                    caption.remove("color"); caption.remove("hi"); m.commit()
                }
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    "Aa ", fontFamily = Overlay.composeFamily(st.optString("font")),
                    fontWeight = FontWeight.Black, fontSize = 18.sp,
                    color = col(st.optString("color")),
                )
                // The highlight sample uses the style's hi value, or its base color when hi is
                // empty, with Color.Yellow passed to col.
                Text(
                    "Bb", fontFamily = Overlay.composeFamily(st.optString("font")),
                    fontWeight = FontWeight.Black, fontSize = 18.sp,
                    color = col(st.optString("hi").ifEmpty { st.optString("color") }, Color.Yellow),
                )
            }
            // Shows the style's label, or its key when no label is set, on one line.
            Text(
                st.optString("label", s),
                fontSize = 10.5.sp, color = Color.White,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
