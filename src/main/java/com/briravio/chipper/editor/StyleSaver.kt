/*
 * Saves the scene as the style for new clips, always sending on as true, and sets styleOn only
 * once the server accepts it; both outcomes end in a toast.
 */
package com.briravio.chipper.editor

import androidx.compose.runtime.MutableState

import com.briravio.chipper.AppModel
import com.briravio.chipper.ui.Toaster

import org.json.JSONObject

internal class StyleSaver(val app: AppModel, val scene: JSONObject, val toast: Toaster, val styleOn: MutableState<Boolean>) {
  suspend fun save() {
    runCatching { app.api.post("/api/style", JSONObject().put("scene", scene).put("on", true)) }
      .onSuccess { styleOn.value = true; toast.show("Saved. New clips will use this look") }
      .onFailure { e -> toast.show(e.message ?: "Could not save") }
  }
}
