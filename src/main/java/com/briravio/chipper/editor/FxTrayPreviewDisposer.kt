/*
 * Serves as a DisposableEffectResult whose cleanup passes the saved before-state and editor model
 * to undoPreview.
 */
package com.briravio.chipper.editor

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Reverts any visual preview on dispose.
internal class FxTrayPreviewDisposer(
    private val before: MutableState<String?>,
    private val m: EdModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Leaves the armed tile and preview sound untouched; other disposers handle those.
        undoPreview(before, m)
    }
}
