package com.briravio.chipper.editor

import androidx.compose.runtime.DisposableEffectResult

// Stops the preview sound on dispose.
internal class FxTraySoundDisposer(
    private val snd: Sounds,
) : DisposableEffectResult {
    /**
     * Only the sound stops; the model and the armed tile stay unchanged.
     */
    override fun dispose() {
        snd.stop()
    }
}
