package com.briravio.chipper.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// "Whole picture" / "Whole stream" — the outlined button's label, one line for either kind.
internal class ObjTrayWholeLabel(
    private val vid: Boolean,
) {
    @Composable
    fun RowScope.Content() { Text("Whole " + (if (vid) "stream" else "picture")) }
}
