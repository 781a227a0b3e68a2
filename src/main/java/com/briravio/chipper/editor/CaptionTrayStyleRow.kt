/*
 * Edits caption settings in one tray row: a words-per-caption segment, text and highlight color
 * dots, and a reset button, each writing into c and then committing the model.
 */
package com.briravio.chipper.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

/** Words-per-caption, base text color, hi color, and a reset of both colors. */
@Composable
internal fun RowScope.CaptionTrayStyleRow(
    c: JSONObject,
    m: EdModel,
    st: JSONObject,
) {
    // A missing words value reads as 0, which matches the Auto option; choices are stored back as
    // ints.
    Seg(
        options = listOf("0" to "Auto", "1" to "1", "2" to "2", "3" to "3", "4" to "4", "5" to "5"),
        current = c.optInt("words").toString(),
        false,
        onChange = remember(c, m) { { v ->
            c.put("words", v.toInt())
            m.commit()
        } },
    )
    // Both dots read from st, defaulting to white and yellow, but write into c.
    ColorDot(
        value = st.optString("color", "#ffffff"),
        onChange = remember(c, m) { { v ->
            c.put("color", v)
            m.commit()
        } },
    )
    ColorDot(
        value = st.optString("hi", "#ffff00"),
        onChange = remember(c, m) { { v ->
            c.put("hi", v)
            m.commit()
        } },
    )
    IconButton(
        onClick = remember(c, m) {
            {
                // Reset deletes both keys instead of writing default colors.
                c.remove("color")
                c.remove("hi")
                m.commit()
            }
        },
        content = { Text("↺") },
    )
}
