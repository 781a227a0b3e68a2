package com.briravio.chipper.editor

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Releases the player when the effect leaves the composition. */
class CoverEditorPlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition; the player must not be used afterwards.
        player.release()
    }
}
