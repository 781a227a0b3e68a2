/*
 * Shows an eye icon for a layer's hidden flag: crossed out when hidden is true, open otherwise.
 */
package com.briravio.chipper.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class CoverEditorLayerVisibilityIcon(
    private val layer: JSONObject,
) {
    /**
     * optBoolean returns false when the key is missing, so layers without hidden show as visible.
     */
    val content: @Composable () -> Unit = {
        Icon(
            if (layer.optBoolean("hidden")) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = "Show or hide"
        )
    }
}
