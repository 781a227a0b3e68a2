package com.briravio.chipper.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briravio.chipper.ui.Toaster

// FX tiles for the FxTray composable. One tile per Effects.FX key/triple; a
// tile arms with a visual preview of the effect and an action that adds it.
internal class FxTrayFxTiles(
    private val m: EdModel,
    private val toast: Toaster,
    private val snd: Sounds,
    private val playPreview: (Double) -> Unit,
    private val at: () -> Double,
    private val armed: MutableState<String?>,
    private val before: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // The triple's first two values are shown on the tile; the third is passed on to
        // addFx.
        Effects.FX.forEach { (key, triple) ->
            val (emoji, label) = triple
            // The fx: prefix keeps this key apart from combo and sticker keys in the shared armed
            // state.
            val on = armedSound(armed) == "fx:$key"
            Tile(emoji, label, on) {
                arm(m, toast, snd, armed, before, "fx:$key",
                    begin = {
                        visualPreview(m, playPreview, before) {
                            // Preview and picker add the same effect at the time read when the
                            // action runs.
                            m.addFx(key, at(), triple.third)
                        }
                    },
                    keep = { m.addFx(key, at(), triple.third) },
                )
            }
        }
    }
}
