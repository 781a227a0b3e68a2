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
            val on = armedSound(armed) == "co:$i"
            Tile(emoji, lbl, on) { FxTrayComboClick(i, co, at, m, eff, playPreview, armed, toast, snd, before)() }
        }
    }
}

/** A combo tile's click: arms the combo with a visual preview of it, or adds it when armed. */
internal fun onFxTrayEntryClick(i: Int, co: JSONObject, at: () -> Double, m: EdModel, eff: JSONObject, playPreview: (Double) -> Unit,
                                armed: MutableState<String?>, toast: Toaster, snd: Sounds, before: MutableState<String?>) =
                arm(m, toast, snd, armed, before, "co:$i",
                    begin = {
                        visualPreview(m, playPreview, before) {
                            addCombo(at, m, eff, co)
                        }
                    },
                    keep = { addCombo(at, m, eff, co) },
                )
