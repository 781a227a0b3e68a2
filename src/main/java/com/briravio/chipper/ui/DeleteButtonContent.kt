/*
 * Draws the inside of a delete button inside a row: an 18 dp icon, a 4 dp gap, then a label that
 * shows how many pairs are picked.
 */
package com.briravio.chipper.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.DeleteButtonContent(picked: SnapshotStateList<Pair<String, String>>) {
    Icon(Icons.Default.Delete, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    // With nothing picked the label reads "Delete", and with three pairs picked it reads "Delete
    // 3"; reading the state list here recomposes the label whenever pairs are added or removed.
    Text(if (picked.isEmpty()) "Delete" else "Delete ${picked.size}")
}
