package com.briravio.chipper.ui

import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import com.briravio.chipper.net.objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

// Posts a start request for a feed video and reports the outcome with a toast.
private fun youTubeFeedStart(
    scope: CoroutineScope,
    model: AppModel,
    toaster: Toaster,
    onStarted: () -> Unit,
    path: String,
    body: JSONObject,
    msg: String,
): Job = scope.launch {
    // onStarted runs only after the post returns without throwing; any failure shows its message,
    // or "Failed" when it has none.
    runCatching { model.api.post(path, body) }
        .onSuccess {
            toaster.show(msg)
            onStarted()
        }
        .onFailure { toaster.show(it.message ?: "Failed") }
}

private fun refreshYouTubeFeed(scope: CoroutineScope, model: AppModel, state: MutableState<JSONObject>) {
    scope.launch {
        // On failure the previous feed stays in state.
        runCatching { model.api.post("/api/feed", JSONObject()) }
            .onSuccess {
                model.poke()
                state.value = it
            }
            .onFailure { model.toast(it.message ?: "Failed") }
    }
}

private fun recordYouTubeFeedVideo(
    scope: CoroutineScope,
    model: AppModel,
    video: JSONObject,
    toaster: Toaster,
    onStarted: () -> Unit,
) {
    // A stream slot is free when its job is not currently running.
    val slot = model.cached("/api/state")
        ?.optJSONArray("jobs")
        ?.objects()
        ?.firstOrNull { it.optString("state", "idle") in setOf("idle", "error", "stopped", "done") }
        ?.optInt("slot")
    // Slot is also null when no state is cached or the jobs array is absent, so the busy message
    // covers those cases. A job without "state" counts as idle, and one without "slot" yields slot
    // 0.
    if (slot == null) {
        toaster.show("All stream slots are busy. Stop one in Make clips first")
        return
    }
    val body = JSONObject()
        .put("slot", slot)
        .put("url", "https://www.youtube.com/watch?v=${video.optString("id")}")
    youTubeFeedStart(scope, model, toaster, onStarted, "/api/start", body, "Recording ${video.optString("channel")}")
}

private fun clipYouTubeFeedVideo(
    scope: CoroutineScope,
    model: AppModel,
    video: JSONObject,
    toaster: Toaster,
    onStarted: () -> Unit,
) {
    val body = JSONObject()
        .put("url", "https://www.youtube.com/watch?v=${video.optString("id")}")
        .put("clips", 5)
    // The toast quotes at most the first 40 characters of the title.
    youTubeFeedStart(
        scope,
        model,
        toaster,
        onStarted,
        "/api/vod/start",
        body,
        "Clipping \"${video.optString("title").take(40)}\"",
    )
}
