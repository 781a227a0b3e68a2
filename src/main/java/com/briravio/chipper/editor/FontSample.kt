package com.briravio.chipper.editor

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** A line of text set in one specific font — shown in that font. */
@Composable
internal fun FontSample(label: String, fontKey: String) {
    // Each label previews its own font instead of the theme's.
    Text(label, fontFamily = Overlay.composeFamily(fontKey))
}
