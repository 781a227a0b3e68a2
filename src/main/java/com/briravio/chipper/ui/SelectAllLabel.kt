/*
 * Shows a small 12 sp label for a select-all toggle: "Unselect all" when everything is selected,
 * otherwise "Select all".
 */
package com.briravio.chipper.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.SelectAllLabel(all: Boolean) =
    Text(if (all) "Unselect all" else "Select all", fontSize = 12.sp)
