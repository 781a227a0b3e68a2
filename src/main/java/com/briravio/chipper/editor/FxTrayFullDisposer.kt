package com.briravio.chipper.editor

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Reverts any visual preview, clears the armed tile and stops the preview sound.
internal class FxTrayFullDisposer(
    private val snd: Sounds,
    private val before: MutableState<String?>,
    private val m: EdModel,
    private val armed: MutableState<String?>,
) : DisposableEffectResult {
    /**
     * Runs on leaving composition, so no preview stays applied in the model and no preview sound
     * keeps playing.
     */
    override fun dispose() {
        undoPreview(before, m)
        setArmedSound(armed, null)
        snd.stop()
    }
}
