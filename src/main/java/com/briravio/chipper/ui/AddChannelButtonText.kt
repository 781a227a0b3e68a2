/*
 * Renders the bold caption for the add-channel button, showing a finding message while adding is
 * true and the add prompt otherwise.
 */
package com.briravio.chipper.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.AddChannelButtonText(adding: MutableState<Boolean>) {
    Text(if (adding.value) "Finding channel…" else "＋ Add channel", fontWeight = FontWeight.Bold)
}
