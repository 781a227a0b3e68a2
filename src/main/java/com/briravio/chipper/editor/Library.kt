package com.briravio.chipper.editor

import com.briravio.chipper.AppModel
import com.briravio.chipper.net.objects

/** Names of the pictures uploaded to the laptop (the images folder of /api/uploads); none when it can't be read. */
suspend fun listLibrary(app: AppModel): List<String> = runCatching {
    app.api.get("/api/uploads").optJSONObject("folders")?.optJSONArray("images")?.objects()?.map { it.optString("file") }
}.getOrNull() ?: emptyList()
