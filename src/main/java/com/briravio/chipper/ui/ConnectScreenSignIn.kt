/*
 * Finishes a password sign-in. A non-null login result is shown as the error; null marks the model
 * signed in, copies any non-empty topic and server from app info into prefs, starts the listen
 * service and enters the app.
 */
package com.briravio.chipper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import com.briravio.chipper.net.ListenService
import com.briravio.chipper.net.Prefs

internal suspend fun signIn(model: AppModel, ctx: Context, onEnter: () -> Unit, pwState: MutableState<String>, busyState: MutableState<Boolean>, prefs: Prefs, topicState: MutableState<String>, errState: MutableState<String>) {
    val login = model.api.login(pwState.value)
    // Busy is cleared before branching, so the spinner stops on both failure and success.
    busyState.value = false
    if (login != null) {
        errState.value = login
    } else {
        model.signedIn = true
        // A failed info request is ignored; the topic and server settings just stay as they are
        runCatching { model.api.get("/api/app/info") }.getOrNull()?.let { info ->
            if (info.optString("ntfy_topic").length > 0) {
                prefs.ntfyTopic = info.optString("ntfy_topic")
                // The topic field is refreshed from prefs so the screen shows the stored value.
                topicState.value = prefs.ntfyTopic
            }
            // Empty values are skipped, so a blank server in info keeps the saved one.
            if (info.optString("ntfy_server").length > 0)
                prefs.ntfyServer = info.optString("ntfy_server")
        }
        // Runs only after the prefs writes above.
        ListenService.start(ctx)
        onEnter()
    }
}
