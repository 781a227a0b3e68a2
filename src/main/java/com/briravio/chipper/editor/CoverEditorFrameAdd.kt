package com.briravio.chipper.editor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Grabs a video frame at the current time and adds it as a photo layer. */
internal class CoverEditorFrameAdd(
    private val grab: suspend (Double) -> Triple<String, Int, Int>?,
    private val t: MutableState<Double>,
    private val model: CoverModel,
    private val busy: MutableState<Boolean>,
) {
    /**
     * A null grab adds nothing; busy is reset either way. Unlike the background grab, no time is
     * stored.
     */
    val block: suspend CoroutineScope.() -> Unit = {
        val triple = grab(t.value)
        if (triple != null) {
            model.add(CoverDraw.newPhoto(triple.first, triple.second, triple.third))
        }
        busy.value = false
    }
}
