/*
 * Shows a selectable chip for each hook look plus an accent color dot, editing the hook JSON
 * object in place and committing the model after each change.
 */
package com.briravio.chipper.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

/** Hook look chips + hook accent color. */
@Composable
internal fun RowScope.CaptionTrayHooksRow(m: EdModel, hk: JSONObject?) {
    // Keys of the config's hook_looks object are look values and their strings are chip labels;
    // EdData.HOOK_LOOKS is the fallback when that object is absent.
    val hookLooks = m.cfg.optJSONObject("hook_looks")
        ?.let { o -> o.keys().asSequence().map { it to (o.optString(it)) }.toList() }
        ?: EdData.HOOK_LOOKS.toList()
    hookLooks.forEach { (value, label) ->
        val sel = (hk?.optString("look")?.ifEmpty { null } ?: "box") == value
        FilterChip(
            selected = sel,
            onClick = remember(hk, value, m) {
                {
                    // With hk null only commit runs.
                    hk?.put("look", value)
                    m.commit()
                }
            },
            label = { Text(label, style = MaterialTheme.typography.bodySmall) },
        )
    }
    ColorDot(
        value = hk?.optString("accent")?.ifEmpty { null } ?: "#ff3d6e",
        onChange = remember(hk, m) { { v ->
            hk?.put("accent", v)
            m.commit()
        } },
    )
}
