/*
 * Saves the post sheet's title, caption and tags, toasting only when postSheetSave reports
 * success.
 */
package com.briravio.chipper.ui

import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel

internal suspend fun savePostSheet(
    model: AppModel,
    name: String,
    title: MutableState<String>,
    caption: MutableState<String>,
    tags: MutableState<String>,
    busy: MutableState<Boolean>,
    toast: Toaster
) {
  if (postSheetSave(model, name, title, caption, tags, toast)) toast.show("Saved")
  // Busy is cleared whether postSheetSave returns true or false.
  setBusyState(busy, false)
}
