package com.briravio.chipper.editor

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

import com.briravio.chipper.AppModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun ReloadFiles(scope: ColumnScope, model: AppModel, files: MutableState<List<String>>) {
    // The listing runs on the IO dispatcher. The result is assigned on the calling coroutine's
    // context once withContext returns.
    files.value = withContext(Dispatchers.IO) { listLibrary(model) }
}

/** Starts a library reload in this coroutine scope. */
private fun CoroutineScope.launchReload(trayBox: ColumnScope, app: AppModel, files: MutableState<List<String>>) =
    launch { ReloadFiles(trayBox, app, files) }
