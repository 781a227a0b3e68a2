package com.briravio.chipper.ui

import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import com.briravio.chipper.net.objects
import org.json.JSONObject

// Deletes the picked clips one request at a time, publishing progress
// while it runs, then clears the selection, reloads and reports failures.
private suspend fun deleteClips(
    names: List<String>,
    toast: Toaster,
    deleting: MutableState<Pair<Int, Int>?>,
    model: AppModel,
    picked: MutableState<Set<String>>,
    clips: MutableState<List<JSONObject>>,
    err: MutableState<String?>,
) {
    var failed = 0
    names.forEachIndexed { i, name ->
        deleting.value = i to names.size
        // A failure is only counted; the loop goes on with the remaining names.
        runCatching { model.api.delete("/api/clips/${name.enc()}") }
            .onFailure { failed++ }
    }
    deleting.value = null
    picked.value = emptySet()
    reload(model, clips, err)
    if (failed == 0) toast.show("Deleted ${names.size} clip${if (names.size == 1) "" else "s"}")
    else toast.show("Deleted ${names.size - failed}, $failed failed")
}

// Loads the clip list into clips; a failure keeps the old list and records its message in err.
suspend fun reload(model: AppModel, clips: MutableState<List<JSONObject>>, err: MutableState<String?>) {
    runCatching { model.load("/api/clips") }
        .onSuccess { clips.value = it.getJSONArray("clips").objects(); err.value = null }
        .onFailure { err.value = it.message }
}
