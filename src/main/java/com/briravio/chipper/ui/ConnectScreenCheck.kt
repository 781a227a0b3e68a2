package com.briravio.chipper.ui

import com.briravio.chipper.AppModel

/**
 * Suspending, so callers must run this inside a coroutine.
 */
private suspend fun checkModel(model: AppModel) {
    model.check()
}
