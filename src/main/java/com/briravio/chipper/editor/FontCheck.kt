/*
 * Draws a check icon only when the row's key equals the current font key; otherwise it draws
 * nothing.
 */
package com.briravio.chipper.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Tick the active font's row. */
@Composable
internal fun FontCheck(key: String, current: String) {
    if (key == current) Icon(Icons.Default.Check, null)
}
