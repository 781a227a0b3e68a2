/*
 * Draws the body of one settings card as a padded column of rows, one for each item of the group
 * that the current config object contains. A faded divider sits between neighbouring rows, and
 * each row passes any edited value to the given setter under that item's key.
 */
package com.briravio.chipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.briravio.chipper.AppModel

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/* renders the rows of one settings card */
class SettingsCardContent(
    private val group: Group,
    private val cfg: JSONObject,
    private val scope: CoroutineScope,
    private val model: AppModel,
    private val toast: Toaster,
    private val cfgState: MutableState<JSONObject>,
    // the settings screen's setter that stores one changed value
    private val set: (String, Any) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Items whose key is missing from cfg are skipped before indexing, so i counts only
            // the rows shown. For example, items a, b and c with only a and c in cfg give two rows
            // and one divider.
            group.items.filter { cfg.has(it.key) }.forEachIndexed { i, s ->
                if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))
                // The row reports only the new value, and this lambda adds s.key before handing it
                // to set.
                SettingRow(s, cfg) { v -> set(s.key, v) }
            }
        }
    }
}
