/*
 * Picks the chevron from the caller-owned open flag: collapse arrow while open, expand arrow while
 * closed. It only reads the flag, so whatever toggles it drives the redraw.
 */
package com.briravio.chipper.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Chevron showing whether a channel's settings are open. */
@Composable
internal fun ChannelCardIcon(openState: MutableState<Boolean>) {
    Icon(
        if (openState.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
        contentDescription = "Settings for this channel",
    )
}
