/*
 * Posts the trimmed add text to /api/watch/add and, on success, stores the reply in w and clears
 * add.
 */
package com.briravio.chipper.ui

import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import org.json.JSONObject

/** Adds a watched channel and reports the outcome through the toaster. */
suspend fun addChannel(model: AppModel, add: MutableState<String>, toast: Toaster, w: MutableState<JSONObject?>, adding: MutableState<Boolean>) {
    runCatching {
        model.api.post("/api/watch/add", JSONObject().put("channel", add.value.trim()))
    }.onSuccess { r ->
        w.value = r
        add.value = ""
        toast.show("Channel added")
    }.onFailure { toast.show(it.message ?: "Could not add") }
    // Runs after either branch, so adding is cleared even when the post throws.
    adding.value = false
}
