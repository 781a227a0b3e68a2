package com.briravio.chipper.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briravio.chipper.net.objects
import com.briravio.chipper.ui.Toaster
import org.json.JSONObject

// Combo tiles for the FxTray composable. One tile per combo preset; a tile
// arms with a visual preview of the combo and an action that adds it.
internal class FxTrayComboTiles(
    private val eff: JSONObject,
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
        // getJSONArray throws if "combos" is missing; optString gives an empty string for a
        // missing emoji or label.
        objects(eff.getJSONArray("combos")).forEachIndexed { i, co ->
            val emoji = co.optString("emoji")
            val lbl = co.optString("label")
            // Keyed by array position, so reordering combos shifts the highlight; the prefix keeps
            // it apart from sticker and fx keys in the shared armed state.
            val on = fxTrayArmed(armed) == "co:$i"
            Tile(emoji, lbl, on) {
                fxTrayArm(m, toast, snd, armed, before, "co:$i",
                    playPreview = {
                        fxTrayVisualPreview(m, playPreview, before) {
                            fxTrayAddCombo(at, m, eff, co)
                        }
                    },
                    onOpenPicker = { fxTrayAddCombo(at, m, eff, co) },
                )
            }
        }
    }
}
