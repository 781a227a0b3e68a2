package com.briravio.chipper.editor

import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import kotlinx.coroutines.CoroutineScope

class FxTrayLambda21(
    private val scope: CoroutineScope,
    private val state: MutableState<*>,
    private val model: AppModel,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
) : (List<*>) -> Any? {
    /**
     * Forwards the captured scope, model and states plus the result list to onFxTrayListResult and
     * returns its result.
     */
    override fun invoke(list: List<*>): Any? =
        onFxTrayListResult(scope, this.state, this.model, this.secondState, this.thirdState, list)
}
