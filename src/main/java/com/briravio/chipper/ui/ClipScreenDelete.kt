/*
 * Deletes a clip by its encoded name and toasts the outcome; onDeleted runs only when the request
 * succeeds.
 */
package com.briravio.chipper.ui

import com.briravio.chipper.AppModel

internal suspend fun deleteClip(model: AppModel, name: String?, toast: Toaster, onDeleted: () -> Unit) {
  // A null name throws inside runCatching, so it ends as a failure toast rather than a crash.
  runCatching { model.api.delete("/api/clips/${enc(name!!)}") }
      .onSuccess { toast.show("Clip deleted"); onDeleted() }
      .onFailure { toast.show(it.message ?: "Failed") }
}
