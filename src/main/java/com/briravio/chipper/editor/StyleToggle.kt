package com.briravio.chipper.editor

import androidx.compose.runtime.MutableState

import com.briravio.chipper.AppModel

import org.json.JSONObject

/** Switches the saved style on or off; the state only follows when the server accepts it. */
internal class StyleToggle(val app: AppModel, val on: Boolean, val styleOn: MutableState<Boolean>) {
  suspend fun send() {
    // Only the flag is sent. On failure styleOn keeps its old value and no message is shown.
    runCatching { app.api.post("/api/style", JSONObject().put("on", on)) }
      .onSuccess { styleOn.value = on }
  }
}
