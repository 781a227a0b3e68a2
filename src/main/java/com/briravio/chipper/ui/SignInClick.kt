/*
 * Packs the connect screen's click handler and every state and dependency it needs into a
 * no-argument function object, so a button can call it directly.
 */
package com.briravio.chipper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import com.briravio.chipper.net.Prefs
import kotlinx.coroutines.CoroutineScope

class SignInClick(
    private val scope: CoroutineScope,
    private val pwState: MutableState<String>,
    private val model: AppModel,
    private val context: Context,
    private val onEnter: () -> Unit,
    private val busyState: MutableState<Boolean>,
    private val prefs: Prefs,
    private val topicState: MutableState<String>,
    private val errState: MutableState<String>,
) : Function0<Any?> {

    /**
     * The fields are passed to onConnectClick in this fixed order, and its result is returned as
     * Any?.
     */
    override fun invoke(): Any? = ConnectScreenClick.onConnectClick(
        scope, pwState, model, context, onEnter, busyState, prefs, topicState, errState
    )
}
