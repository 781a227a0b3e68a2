package com.briravio.chipper.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A #hex (or ASS) colour as a Compose colour; [def] when blank or unreadable. */
fun col(hex: String, def: Color = Color.White): Color = Color(Overlay.color(hex, def.toArgb()))

// The swatches a colour dot offers: the colours the editor's presets and frames use.
private val SWATCHES = listOf("#ffffff", "#111111", "#111318", "#ffe11a", "#ffd93d", "#ff3d6e", "#e0102a",
    "#2ee6c8", "#1877f2", "#7c5cff", "#3a1c71")

/** A round swatch of [value] with an optional [label] under it; a tap opens the swatches and a pick calls [onChange]. */
@Composable
fun ColorDot(value: String, label: String = "", onChange: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box {
            Box(Modifier.size(30.dp).clip(CircleShape).background(col(value)).border(2.dp, Color.Gray, CircleShape)
                .semantics { contentDescription = label.ifEmpty { "Pick a colour" } }.clickable { open = true })
            DropdownMenu(open, { open = false }) {
                Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    SWATCHES.forEach { c ->
                        Box(Modifier.size(28.dp).clip(CircleShape).background(col(c))
                            .border(2.dp, if (c == value) Color.Gray else Color.Transparent, CircleShape)
                            .semantics { contentDescription = c }.clickable { open = false; onChange(c) })
                    }
                }
            }
        }
        if (label.isNotEmpty()) Text(label, fontSize = 10.sp)
    }
}

/** A segmented choice among [options] (key to label) with [current] picked; [fill] stretches it over the row. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Seg(options: List<Pair<String, String>>, current: String, fill: Boolean, onChange: (String) -> Unit) {
    SingleChoiceSegmentedButtonRow(if (fill) Modifier.fillMaxWidth() else Modifier) {
        options.forEachIndexed { i, (key, label) ->
            SegmentedButton(current == key, { onChange(key) }, SegmentedButtonDefaults.itemShape(i, options.size), icon = {}) {
                Text(label, fontSize = 12.sp)
            }
        }
    }
}

/** A bin icon of [size]. */
@Composable
fun Trash(size: Dp) = Icon(Icons.Default.Delete, "Delete", Modifier.size(size))

/** The crop lock chip's icon: closed while the crop keeps its shape. */
internal fun ObjTrayLockIcon(ui: EdUi): @Composable () -> Unit =
    { Icon(if (ui.lock) Icons.Default.Lock else Icons.Default.LockOpen, null, Modifier.size(16.dp)) }

/** The crop lock chip's label. */
internal fun ObjTrayLockLabel(ui: EdUi): @Composable () -> Unit = { Text(if (ui.lock) "Shape locked" else "Free shape") }
