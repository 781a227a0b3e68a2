package com.briravio.chipper.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Tapping a clip: while selecting, toggles it in the picked set; an archived
// clip shows its info; otherwise opens the clip and hands it the shown list
// without the archived ones.
internal class ClipsScreenOpenAction(
    private val selecting: Boolean,
    private val name: String,
    private val clip: JSONObject,
    private val onOpen: (JSONObject, List<JSONObject>) -> Unit,
    private val shown: List<JSONObject>,
    private val picked: MutableState<Set<String>>,
    private val info: MutableState<JSONObject?>,
) : () -> Unit {

    override fun invoke() {
        when {
            // Selection wins over the archived check, so while selecting an archived clip is
            // toggled rather than shown.
            selecting -> picked.value = if (picked.value.contains(name))
                picked.value - name else picked.value + name

            // An archived clip never opens, and the list handed to onOpen drops archived ones too.
            clip.optBoolean("archived") -> info.value = clip

            else -> onOpen(
                clip,
                shown.filterNot { it.optBoolean("archived") }
            )
        }
    }
}
