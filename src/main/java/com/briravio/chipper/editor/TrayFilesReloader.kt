/*
 * Holds a column scope, app model and file-list state so one suspending call can run the scope's
 * reload with them.
 */
package com.briravio.chipper.editor

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel

internal class TrayFilesReloader(
    private val trayBox: ColumnScope,
    private val app: AppModel,
    private val files: MutableState<List<String>>,
) {
    suspend fun reloadFiles() { trayBox.reload(app, files) }
}
