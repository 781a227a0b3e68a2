/*
 * Shows two colour dots for a gradient background, "color" as Top and "color2" as Bottom, each
 * committing after a change.
 */
package com.briravio.chipper.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class GradientColorsRow(private val bg: JSONObject, private val model: EdModel) {
    @Composable
    fun RowScope.Content() {
        // Uses the same "color" key and default as the single-colour background row.
        ColorDot(bg.optString("color", "#111318"), "Top") { bg.put("color", it); model.commit() }
        ColorDot(bg.optString("color2", "#3a1c71"), "Bottom") { bg.put("color2", it); model.commit() }
    }
}
