/*
 * Wraps one tray entry's click as a no-argument function object, holding everything the click
 * needs so it can be passed around and run later.
 */
package com.briravio.chipper.editor

import androidx.compose.runtime.MutableState
import com.briravio.chipper.ui.Toaster
import org.json.JSONObject

class FxTrayComboClick(
    private val idx: Int,
    private val combo: JSONObject,
    private val at: () -> Double,
    private val model: EdModel,
    private val effects: JSONObject,
    private val playPreview: (Double) -> Unit,
    private val armed: MutableState<String?>,
    private val toaster: Toaster,
    private val sounds: Sounds,
    private val before: MutableState<String?>,
) : () -> Any? {
    /**
     * Hands every captured value to onFxTrayEntryClick when called and returns whatever that call
     * returns.
     */
    override fun invoke(): Any? =
        onFxTrayEntryClick(idx, this.combo, this.at, this.model, this.effects, this.playPreview, this.armed, this.toaster, this.sounds, this.before)
}
