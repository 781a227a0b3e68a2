/*
 * Downloads a clip's MP4 into Downloads under fileName, feeding byte progress into the done and
 * total states, then toasts the returned location.
 */
package com.briravio.chipper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import com.briravio.chipper.net.saveToDownloads

internal suspend fun saveClipToDownloads(model: AppModel, context: Context, name: String?, fileName:
    String, toast: Toaster, done: MutableState<Long>, total: MutableState<Long>) {
  // Nothing is caught here, so request failures propagate to the caller.
  val saved = model.api.saveToDownloads(context, "/media/${enc(name!!)}.mp4", fileName) { d, t ->
    setDoneState(done, d)
    setTotalState(total, t)
  }
  toast.show("Saved to $saved")
}
