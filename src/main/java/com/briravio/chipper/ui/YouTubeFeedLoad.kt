/*
 * Fetches the YouTube feed with a refresh flag and publishes it to Compose state, keeping the old
 * value on failure.
 */
package com.briravio.chipper.ui

import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import org.json.JSONObject

/** Load the YouTube feed and store it on success. */
internal suspend fun youTubeFeedLoad(
    model: AppModel,
    state: MutableState<JSONObject?>,
) {
    // A failed request is swallowed, so the old value stays.
    runCatching { model.api.get("/api/youtube?refresh=1") }
        .onSuccess { state.value = it }
}
