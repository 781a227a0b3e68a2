package com.briravio.chipper.ui

import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import org.json.JSONObject

// Deletes a single clip completely.
private suspend fun deleteClip(
    model: AppModel,
    name: String?,
    toast: Toaster,
    clips: MutableState<List<JSONObject>>,
    err: MutableState<String?>,
) {
    // The toast comes first; the listings reload after it.
    runCatching { model.api.delete("/api/clips/${name!!.enc()}") }
        .onSuccess { toast.show("Deleted completely") }
        .onFailure { toast.show(it.message ?: "Couldn't delete") }
    // Runs after success and failure alike; a null name also ends in onFailure, as name!! throws
    // inside runCatching.
    reload(model, clips, err)
}
