package com.briravio.chipper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds the screen's values, including the clip JSON, so clipScreenAction6 can run later as a
 * no-argument callback.
 */
internal class ClipScreenAction6(
    val context: Context,
    val clip: JSONObject,
    val fileName: String,
    val model: AppModel,
    val name: String?,
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val toaster: Toaster,
    val scope: CoroutineScope,
    val state2: MutableState<*>,
    val state3: MutableState<*>
) : Function0<Any?> {
  override operator fun invoke(): Any? {
    return clipScreenAction6(context, clip, fileName, model, name, state, state1, toaster, scope,
        state2, state3)
  }
}
