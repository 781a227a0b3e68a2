/*
 * Fetches the campaign list with a refresh flag and publishes it to Compose state, leaving the old
 * value on failure.
 */
package com.briravio.chipper.ui

import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import org.json.JSONObject

/** Load the campaigns and store them on success. */
internal suspend fun campaignsViewLoad(
    model: AppModel,
    state: MutableState<JSONObject?>,
) {
    // A network error is swallowed here, so nothing is cleared.
    runCatching { model.api.get("/api/campaigns?refresh=1") }
        .onSuccess { state.value = it }
}
