package com.briravio.chipper.ui

import androidx.compose.runtime.State

// Reads the current value of a campaign row's progress state.
private fun campaignRowProgress(
    state: State<Float>,
): Float = state.value
