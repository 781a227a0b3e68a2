package com.briravio.chipper.editor

import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class FxTrayUploadDone(
    private val scope: CoroutineScope,
    private val uploaded: MutableState<List<String>>,
    private val model: AppModel,
    private val sounds: MutableState<List<String>>,
    private val files: MutableState<List<String>>,
) : (List<*>) -> Any? {
    /**
     * Forwards the captured scope, model and states plus the result list to uploadDone and
     * returns its result.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(list: List<*>): Any? =
        uploadDone(scope, this.uploaded, this.model, this.sounds,
            this.files, list as List<JSONObject>)
}
