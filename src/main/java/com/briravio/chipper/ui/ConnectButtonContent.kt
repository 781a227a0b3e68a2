/*
 * Draws the connect button's row content: a small white spinner while busy is true, otherwise a
 * bold Connect label.
 */
package com.briravio.chipper.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ConnectButtonContent(busy: MutableState<Boolean>) {
            // Reading busy.value here makes the row recompose whenever that state flips, so the
            // spinner and the label swap places.
            if (busy.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            else Text("Connect", fontWeight = FontWeight.Bold)
        }
