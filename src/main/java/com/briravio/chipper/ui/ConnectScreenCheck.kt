/*
 * Suspends until the model's check step finishes, adding nothing of its own.
 */
package com.briravio.chipper.ui

import com.briravio.chipper.AppModel

internal suspend fun checkConnection(model: AppModel) {
    model.check()
}
