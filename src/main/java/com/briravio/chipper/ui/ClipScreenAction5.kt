package com.briravio.chipper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the screen's values so clipScreenAction5 can run later as a no-argument callback that
 * receives them unchanged.
 */
internal class ClipScreenAction5(
    val model: AppModel,
    val context: Context,
    val name: String?,
    val fileName: String,
    val toaster: Toaster,
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val scope: CoroutineScope,
    val state2: MutableState<*>,
    val state3: MutableState<*>
) : Function0<Any?> {
  override operator fun invoke(): Any? {
    return clipScreenAction5(model, context, name, fileName, toaster, state, state1, scope,
        state2, state3)
  }
}
