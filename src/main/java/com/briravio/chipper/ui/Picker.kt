/*
 * Shows a drop-down choice: an outlined button with the current value opens a menu of the options,
 * and picking one closes the menu and reports it through onPick. Only the open flag is held here;
 * the caller keeps the value and must pass the picked one back in.
 */
package com.briravio.chipper.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/** A choice among [options], shown as "label: value"; the empty option reads "None". */
@Composable
fun Picker(label: String, value: String, options: List<String>, modifier: Modifier = Modifier, onPick: (String) -> Unit) {
    // Held with remember, not rememberSaveable, so a configuration change closes the menu.
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(onClick = { open = true }, Modifier.fillMaxWidth()) {
            val shown = value.ifEmpty { "None" }
            // With value "" and label "Style" this reads "Style: None"; an empty label shows the
            // value alone. weight(1f) gives the text the spare width, which keeps the arrow at the
            // end.
            Text(if (label.isEmpty()) shown else "$label: $shown", Modifier.weight(1f), maxLines = 1)
            Icon(Icons.Default.ArrowDropDown, null)
        }
        // Dismissing from outside only closes the menu, and onPick is not called.
        DropdownMenu(open, { open = false }) {
            options.forEach { o ->
                DropdownMenuItem(text = { Text(o.ifEmpty { "None" }) }, onClick = { open = false; onPick(o) })
            }
        }
    }
}
