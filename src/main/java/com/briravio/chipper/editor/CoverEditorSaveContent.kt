/*
 * Reads the shared saving flag inside the composable lambda, so Compose recomposes the button
 * whenever that state changes and swaps its content without the caller rebuilding it.
 */
package com.briravio.chipper.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Content of the save button: a spinner while saving, otherwise an icon and label. */
internal class CoverEditorSaveContent(
    private val saving: MutableState<Boolean>,
) {
    /**
     * Both branches use an 18 dp size, so the button keeps a similar footprint when it swaps. The
     * spinner is drawn white with a 2 dp stroke.
     */
    val content: @Composable RowScope.() -> Unit = {
        if (saving.value) CircularProgressIndicator(
            Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
        else { Icon(Icons.Default.Save, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("Save", fontWeight = FontWeight.Bold) }
    }
}
