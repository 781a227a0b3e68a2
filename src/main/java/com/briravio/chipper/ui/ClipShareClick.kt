package com.briravio.chipper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds the screen's values, including the clip JSON, so onShareClick can run later as a
 * no-argument callback.
 */
internal class ClipShareClick(
    val context: Context,
    val clip: JSONObject,
    val fileName: String,
    val model: AppModel,
    val name: String?,
    val done: MutableState<Long>,
    val total: MutableState<Long>,
    val toaster: Toaster,
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val what: MutableState<String>
) : Function0<Any?> {
  override operator fun invoke(): Any? {
    return onShareClick(context, clip, fileName, model, name, done, total, toaster, scope,
        busy, what)
  }
}
