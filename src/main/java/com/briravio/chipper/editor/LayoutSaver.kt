/*
 * Posts the scene as a layout under the trimmed name, updates the shared layout list and reports
 * the outcome in a toast. The reply's layouts array replaces the list when present, and the reload
 * check after it runs whether the post succeeded or failed.
 */
package com.briravio.chipper.editor

import androidx.compose.runtime.MutableState

import com.briravio.chipper.AppModel
import com.briravio.chipper.net.objects
import com.briravio.chipper.ui.Toaster

import org.json.JSONObject

internal class LayoutSaver(val app: AppModel, val scene: JSONObject, val name: MutableState<String>, val toast: Toaster, val layouts: MutableState<List<JSONObject>?>) {
  suspend fun save() {
    runCatching { app.api.post("/api/layouts", JSONObject().put("name", name.value.trim()).put("scene", scene)) }
      .onSuccess { r ->
        layouts.value = r.optJSONArray("layouts")?.let { objects(it) } ?: layouts.value
        toast.show("Saved layout \"${name.value.trim()}\"")
      }
      .onFailure { e -> toast.show(e.message ?: "Could not save") }
    // Reload the list when the saved name is not in it yet
    if (layouts.value?.none { it.optString("name") == name.value.trim() } == true) {
      // A null list skips the reload because the check needs true; a failed fetch or a missing
      // array keeps the old list.
      layouts.value = runCatching { app.api.get("/api/layouts").optJSONArray("layouts")?.let { objects(it) } }.getOrNull() ?: layouts.value
    }
  }
}
