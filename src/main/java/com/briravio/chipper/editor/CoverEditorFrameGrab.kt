/*
 * Builds a coroutine block that reads the current time, grabs that frame, writes it into the
 * background entry and commits the model. The busy flag is cleared whether or not a frame came
 * back.
 */
package com.briravio.chipper.editor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Grabs a video frame at the current time and uses it as the background. */
internal class CoverEditorFrameGrab(
    private val grab: suspend (Double) -> Triple<String, Int, Int>?,
    private val t: MutableState<Double>,
    private val model: CoverModel,
    private val busy: MutableState<Boolean>,
) {
    val block: suspend CoroutineScope.() -> Unit = {
        val triple = grab(t.value)
        if (triple != null) {
            // A null grab skips this branch, so the background and document stay unchanged.
            model.bg().put("src", triple.first).put("nw", triple.second).put("nh", triple.third).put("kind", "frame")
            // The frame time is recorded in the document before commit, so the commit includes it.
            model.d.put("t", t.value)
            model.commit()
        }
        busy.value = false
    }
}
