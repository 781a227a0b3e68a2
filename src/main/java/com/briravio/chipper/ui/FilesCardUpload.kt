package com.briravio.chipper.ui

import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import org.json.JSONObject

/**
 * Hands the same model and state holder straight to reload.
 */
suspend fun filesCardUpload(model: AppModel, data: MutableState<JSONObject?>) =
    reload(model, data)
