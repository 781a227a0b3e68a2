package com.briravio.chipper.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briravio.chipper.ui.enc
import com.briravio.chipper.ui.pink

// Maps a sound name to its path: "file:" names point into /sounds/, others to /sfx/<name>.wav.
fun sfxPath(name: String): String =
    if (name.startsWith("file:")) "/sounds/" + name.removePrefix("file:").enc()
    else "/sfx/" + name.enc() + ".wav"

@Composable
private fun TileRow(content: @Composable () -> Unit) {
    // Top alignment keeps tiles level when labels wrap to different heights. Extra tiles scroll
    // sideways instead of wrapping.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        content()
    }
}

/**
 * Both empty and selected tiles get a pink border, but only selected ones get the pink tint. That
 * keeps empty tiles distinct from the chosen one.
 */
@Composable
fun Tile(top: String, label: String, empty: Boolean, selected: Boolean = false, onClick: () -> Unit) {
    Box(
        Modifier.size(76.dp).clip(RoundedCornerShape(12.dp))
            .background(if (selected) pink.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surfaceVariant)
            .border(2.dp, if (empty || selected) pink else Color.Transparent, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick), contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(top, fontSize = 22.sp)
            // Labels stop at two lines with a tight 12sp line height, so the emoji and label fit
            // inside the 76dp tile.
            Text(label, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 12.sp,
                maxLines = 2, modifier = Modifier.padding(horizontal = 3.dp))
        }
        // Drawn after the Column, so this banner sits on top of the label along the tile's bottom
        // edge. It shows only for empty tiles.
        if (empty) Text("Tap to add", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center, modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .background(pink).padding(vertical = 1.dp))
    }
}
