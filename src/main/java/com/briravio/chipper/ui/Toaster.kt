/*
 * Wraps a snackbar host so composables can post short messages through the Toaster provided via
 * LocalToast, which throws if no Toaster is provided.
 */
package com.briravio.chipper.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

val LocalToast = staticCompositionLocalOf<Toaster> { error("no toaster") }

/** Shows a transient banner that replaces the current one. */
class Toaster(private val host: SnackbarHostState, private val scope: CoroutineScope) {
    fun show(msg: String) {
        scope.launch {
            // Dismissing first makes the new message replace the visible one instead of queueing
            // behind it.
            host.currentSnackbarData?.dismiss()
            host.showSnackbar(msg)
        }
    }

    operator fun invoke(msg: String) = show(msg)
}
