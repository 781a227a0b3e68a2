/*
 * Packages a save request as a no-argument function object whose call hands the captured scope,
 * state, model, images and callbacks to saveCover.
 */
package com.briravio.chipper.editor

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import com.briravio.chipper.ui.Toaster
import kotlinx.coroutines.CoroutineScope

class CoverEditorSaveAction(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val model: CoverModel,
    private val app: AppModel,
    private val key: String,
    private val images: Map<String, Bitmap>,
    private val toaster: Toaster,
    private val message: String,
    private val onDone: () -> Any?,
    private val onFail: () -> Any?,
) : Function0<Any?> {
    /**
     * Nothing happens here beyond forwarding, and the result of saveCover is returned as is.
     */
    override fun invoke(): Any? = saveCover(scope, saving, model, app, key, images, toaster, message, onDone, onFail)
}
