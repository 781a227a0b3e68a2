/*
 * Toggles one clip name in or out of the picked set when invoked.
 */
package com.briravio.chipper.ui

import androidx.compose.runtime.MutableState

internal class ClipCardPickAction(
    private val name: String,
    private val picked: MutableState<Set<String>>,
) : () -> Unit {

    override fun invoke() {
        // Assigns a new set so the state records a change.
        picked.value = if (picked.value.contains(name))
            picked.value - name else picked.value + name
    }
}
