package com.briravio.chipper.editor

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

import com.briravio.chipper.AppModel
import com.briravio.chipper.net.objects

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun ColumnScope.reload(model: AppModel, files: MutableState<List<String>>) {
    // The listing runs on the IO dispatcher. The result is assigned on the calling coroutine's
    // context once withContext returns.
    files.value = withContext(Dispatchers.IO) { listLibrary(model) }
}

/** Starts a library reload in this coroutine scope. */
internal fun CoroutineScope.launchReload(trayBox: ColumnScope, app: AppModel, files: MutableState<List<String>>) =
    launch { trayBox.reload(app, files) }

/** The pictures in the laptop's uploads, by file name; none when the laptop can't list them. */
internal suspend fun listLibrary(app: AppModel): List<String> = runCatching {
    app.api.get("/api/uploads").optJSONObject("folders")?.optJSONArray("images")?.objects()?.map { it.optString("file") }
}.getOrNull().orEmpty()
