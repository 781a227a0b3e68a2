package com.briravio.chipper.editor

import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class FxTrayLambda21(
    private val scope: CoroutineScope,
    private val state: MutableState<*>,
    private val model: AppModel,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
) : (List<*>) -> Any? {
    /**
     * Forwards the captured scope, model and states plus the result list to uploadDone and
     * returns its result.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(list: List<*>): Any? =
        uploadDone(scope, this.state as MutableState<List<String>>, this.model, this.secondState as MutableState<List<String>>,
            this.thirdState as MutableState<List<String>>, list as List<JSONObject>)
}
