/*
 * Draws one clip card for each grid index by looking up the clip, marking it as on when its name
 * is in the shared picked set, and passing tap and long-press actions that read or change the
 * picked and info states.
 */
package com.briravio.chipper.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.briravio.chipper.AppModel
import org.json.JSONObject

class ClipsScreenItemContent(
    private val items: List<JSONObject>,
    private val model: AppModel,
    private val selecting: Boolean,
    private val onOpen: (JSONObject, List<JSONObject>) -> Unit,
    private val shown: List<JSONObject>,
    private val picked: MutableState<Set<String>>,
    private val info: MutableState<JSONObject?>
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val clip = items[index]
        val name = clip.optString("name")
        val on = name in picked.value
        // The tap action is rebuilt only when one of these keys changes, while picked and info are
        // passed as the same state holders.
        val onClick = remember(selecting, name, clip, onOpen, shown) {
            ClipsScreenOpenAction(selecting, name, clip, onOpen, shown, picked, info)
        }
        // Keyed on the name alone, so a card keeps the same long-press action until its clip name
        // changes.
        val onLongClick = remember(name) {
            ClipCardPickAction(name, picked)
        }
        ClipCard(model, clip, on, selecting, onClick, onLongClick)
    }
}
