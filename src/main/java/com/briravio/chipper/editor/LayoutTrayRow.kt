/*
 * Draws the progress-bar controls, each writing its value straight into the shared props object
 * and then calling model.commit.
 */
package com.briravio.chipper.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

import org.json.JSONObject

/** Progress-bar settings row of the layout tray. */
internal class LayoutTrayRow(val props: JSONObject, val model: EdModel) {
  @Composable
  operator fun invoke(scope: RowScope) {
    Text("Progress bar", fontSize = 13.sp)
    // optBoolean gives false when "on" is missing, so the switch starts off.
    Switch(props.optBoolean("on"), remember(props, model) { { v: Boolean -> props.put("on", v); model.commit() } })
    ColorDot(props.optString("color", "#ffd93d")) { c: String -> props.put("color", c); model.commit() }
    // remember keeps these callbacks until props or model change, while the ColorDot callback is
    // built anew on each recomposition.
    Seg(listOf("bottom" to "Bottom", "top" to "Top"), props.optString("pos", "bottom"), false, remember(props, model) { { d: String -> props.put("pos", d); model.commit() } })
  }
}
