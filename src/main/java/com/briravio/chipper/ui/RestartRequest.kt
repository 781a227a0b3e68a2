package com.briravio.chipper.ui

import com.briravio.chipper.AppModel

private class RestartRequest(private val toast: Toaster, private val model: AppModel) {

    suspend operator fun invoke() {
        // best-effort POST; a failure is ignored
        runCatching { model.api.post("/api/restart") }
        // Shown even when the POST failed, since its result is discarded.
        toast.show("Restarting… reconnect in a minute")
    }
}

/** Asks the laptop to restart its engine, then says so. */
suspend fun restartEngine(model: AppModel, toast: Toaster) = RestartRequest(toast, model)()
