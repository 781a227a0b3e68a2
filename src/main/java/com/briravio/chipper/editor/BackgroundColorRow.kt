/*
 * Shows one colour dot for the background's "color" entry, defaulting to #111318, and commits the
 * model after each pick.
 */
package com.briravio.chipper.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class BackgroundColorRow(private val bg: JSONObject, private val model: EdModel) {
    @Composable
    fun RowScope.Content() {
        ColorDot(bg.optString("color", "#111318"), "Colour") { bg.put("color", it); model.commit() }
    }
}
