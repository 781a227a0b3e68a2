/*
 * Renders a bold channel label from the count n: zero gives the add prompt, and n = 3 gives "Add /
 * view channels (3)".
 */
package com.briravio.chipper.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.AddChannelLabel(n: Int) {
    Text(
        if (n == 0) "＋ Add channels" else "Add / view channels ($n)",
        fontWeight = FontWeight.Bold,
    )
}
