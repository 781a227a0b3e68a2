/*
 * Wires a Compose button to campaignsViewSave by launching it on the caller's scope, passing the
 * form state objects themselves, so the save reads their current values when it runs.
 */
package com.briravio.chipper.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Save the edited campaign, then exit edit mode and reload the list. Enabled only with a name. */
@Composable
internal fun CampaignsSaveButton(
    scope: CoroutineScope,
    model: AppModel,
    c: JSONObject,
    name: MutableState<String>,
    rate: MutableState<String>,
    length: MutableState<String>,
    url: MutableState<String>,
    brief: MutableState<String>,
    toast: Toaster,
    editing: MutableState<JSONObject?>,
    d: MutableState<JSONObject?>,
) {
    // Because enabled reads name.value, the button recomposes and disables itself whenever the
    // name is empty or only whitespace.
    TextButton(onClick = {
        scope.launch {
            // The same scope is passed on so the save can launch its follow-up reload.
            campaignsViewSave(model, c, name, rate, length, url, brief, toast, editing, scope, d)
        }
    }, enabled = name.value.isNotBlank()) { Text("Save") }
}
