package com.briravio.chipper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the screen's values so onDownloadClick can run later as a no-argument callback that
 * receives them unchanged.
 */
internal class ClipDownloadClick(
    val model: AppModel,
    val context: Context,
    val name: String?,
    val fileName: String,
    val toaster: Toaster,
    val done: MutableState<Long>,
    val total: MutableState<Long>,
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val what: MutableState<String>
) : Function0<Any?> {
  override operator fun invoke(): Any? {
    return onDownloadClick(model, context, name, fileName, toaster, done, total, scope,
        busy, what)
  }
}
