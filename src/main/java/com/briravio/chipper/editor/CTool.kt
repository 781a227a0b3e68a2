/*
 * Lists the editor's tools, each paired with the label and Material icon vector shown for it.
 */
package com.briravio.chipper.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Entries keep declaration order, so anything iterating entries or values() presents the tools in
 * exactly this sequence, starting with LAYOUTS.
 */
enum class CTool(val label: String, val icon: ImageVector) {
    LAYOUTS("Layouts", Icons.Default.Dashboard),
    FRAME("Frame", Icons.Default.Movie),
    PHOTOS("Photos", Icons.Default.Image),
    TEXT("Text", Icons.Default.TextFields),
    STICKERS("Stickers", Icons.Default.EmojiEmotions),
    BG("Background", Icons.Default.Palette),
    LAYERS("Layers", Icons.Default.Layers),
}
