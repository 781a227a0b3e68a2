package com.briravio.chipper.ui

import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import org.json.JSONObject

/**
 * Hands the same model and state holder straight to reload.
 */
suspend fun filesCardUpload(model: AppModel, data: MutableState<JSONObject?>) =
    reload(model, data)

/** FilesCard's reload with its state passed in: a failed reload keeps what was shown. */
suspend fun reload(model: AppModel, data: MutableState<JSONObject?>) =
    runCatching { model.load("/api/uploads") }.onSuccess { data.value = it }
