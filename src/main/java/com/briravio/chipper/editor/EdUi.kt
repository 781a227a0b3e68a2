/*
 * Keeps editor UI state in Compose state: the current mode, a remembered tab per mode that falls
 * back to the mode's default, and two flags; cropFull is true only on OBJECT's "crop" tab.
 */
package com.briravio.chipper.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class EdUi {
    var mode by mutableStateOf(Mode.NONE)
    val tabs = mutableStateMapOf<Mode, String>()
    var safe by mutableStateOf(false)
    var lock by mutableStateOf(true)

    fun tab(md: Mode = mode): String = tabs[md] ?: md.default
    /**
     * A null tab switches mode but keeps that mode's remembered tab.
     */
    fun open(md: Mode, tab: String? = null) { mode = md; tab?.let { tabs[md] = it } }

    val cropFull get() = mode == Mode.OBJECT && tab() == "crop"
}
