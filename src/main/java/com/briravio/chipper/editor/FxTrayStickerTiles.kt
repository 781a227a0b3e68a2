package com.briravio.chipper.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.briravio.chipper.ui.Toaster
import org.json.JSONObject

// Sticker tiles for the FxTray composable. One tile per sticker preset; a
// tile arms with a visual preview of the sticker and an action that adds it.
internal class FxTrayStickerTiles(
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
        // getJSONObject throws if "stickers", or any entry read below, is missing or not an
        // object.
        val st = eff.getJSONObject("stickers")
        st.keys().forEach { k ->
            val sd = st.getJSONObject(k)
            val emoji = sd.optString("emoji")
            val lbl = sd.optString("label")
            // Keyed by sticker name, so the highlight follows the sticker if entries are
            // reordered.
            val on = armedSound(armed) == "st:$k"
            Tile(emoji, lbl, on) {
                arm(m, toast, snd, armed, before, "st:$k",
                    begin = {
                        visualPreview(m, playPreview, before) {
                            // at() is read when the action runs, not when the tile is composed.
                            addSticker(eff, m, k, at())
                        }
                    },
                    keep = { addSticker(eff, m, k, at()) },
                )
            }
        }
    }
}
