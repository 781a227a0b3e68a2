/*
 * Posts the edited campaign to the server, then toasts, closes the editor and triggers a reload of
 * the list into d; on failure it toasts the error message or a fallback.
 */
package com.briravio.chipper.ui

import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun campaignsViewSave(
    model: AppModel,
    c: JSONObject,
    name: MutableState<String>,
    rate: MutableState<String>,
    length: MutableState<String>,
    url: MutableState<String>,
    brief: MutableState<String>,
    toast: Toaster,
    editing: MutableState<JSONObject?>,
    scope: CoroutineScope,
    d: MutableState<JSONObject?>,
) {
    runCatching {
        // The id is taken from c, while every other field is read from the form state at the
        // moment the request is built.
        model.api.post("/api/campaigns", JSONObject()
            .put("id", c.optString("id"))
            .put("name", name.value).put("rate", rate.value)
            .put("length", length.value).put("url", url.value)
            .put("brief", brief.value))
    }.onSuccess {
        toast.show("Saved \"${name.value}\"")
        // Clearing editing leaves edit mode before the reload starts.
        editing.value = null
        reloadCampaigns(scope, model, d)
    }.onFailure { toast.show(it.message ?: "Could not save") }
}
