package com.briravio.chipper.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Label of the delete button; asks for confirmation once the first tap is made.
internal class DeleteLabel(
    private val sure: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        // Reading sure.value during composition switches the text as soon as sure changes.
        Text(
            if (sure.value) "Yes, delete completely" else "Delete completely",
            color = bad
        )
    }
}
