package com.briravio.chipper.editor

import androidx.compose.runtime.MutableState
import com.briravio.chipper.ui.Toaster
import org.json.JSONObject

class FxTrayLambda1(
    private val idx: Int,
    private val obj: JSONObject,
    private val onDone: () -> Double,
    private val model: EdModel,
    private val other: JSONObject,
    private val callback: (Double) -> Unit,
    private val armed: MutableState<String?>,
    private val toaster: Toaster,
    private val sounds: Sounds,
    private val before: MutableState<String?>,
) : () -> Any? {
    /**
     * Passes idx and the captured values to onFxTrayEntryClick in constructor order, returning its
     * result unchanged.
     */
    override fun invoke(): Any? =
        onFxTrayEntryClick(idx, this.obj, this.onDone, this.model, this.other, this.callback, this.armed, this.toaster, this.sounds, this.before)
}
