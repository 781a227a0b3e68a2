/*
 * Renders the editable settings of one channel from its JSON record without mutating that record.
 * Each control reads a key with a fallback and hands the new value back through update, so the
 * caller owns storage and refresh. The platform decides which rows appear, and the template picker
 * appears only when templates exist. The two actions either post a request through send or raise
 * the shared askDelete flag.
 */
package com.briravio.chipper.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

/**
 * The expanded body of one watched-channel card: the live-clip toggle, the YouTube
 * upload-only rules (only-uploads, min length, clips per video), the template + genre
 * pickers, and the "clip their latest" / delete actions. Every control reports its
 * change through [update].
 */
@Composable
internal fun ChannelCardContent(
    channel: JSONObject,
    update: (String, Any) -> Unit,
    templates: List<String>,
    send: (String, JSONObject, String) -> Unit,
    id: String,
    askDelete: MutableState<Boolean>,
) {
    // optString yields an empty string when the key is absent, so a channel with no platform gets
    // only the platform-independent controls.
    val platform = channel.optString("platform")
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The live-stream toggle applies to every platform.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Clip live streams", Modifier.weight(1f))
            // optBoolean treats a missing "live" key as false, so the switch starts off until
            // update stores a value.
            Switch(channel.optBoolean("live"), { update("live", it) })
        }
        // YouTube-only rules: clip new uploads, and which videos / how many clips.
        if (platform == "youtube") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Clip new uploads", Modifier.weight(1f))
                Switch(channel.optBoolean("uploads"), { update("uploads", it) })
            }
            Stepper("Only videos longer than", channel.optInt("min_len"), 0, 600, 5, " min") { update("min_len", it) }
            // A missing "clips" key shows 5, while a missing "min_len" key on the row above shows
            // 0.
            Stepper("Clips per video", channel.optInt("clips", 5), 1, 20, 1, "") { update("clips", it) }
        }
        if (templates.isNotEmpty()) {
            val cur = channel.optString("template")
            // The leading empty entry lets the user clear the template, and it matches what
            // optString returns when none is stored.
            Picker("Template", cur, listOf("") + templates, Modifier.fillMaxWidth()) { update("template", it) }
        }
        // Channels saved without a genre display "auto".
        val cg = channel.optString("genre", "auto")
        Picker("Content", cg, listOf("auto", "stream", "music", "trailer", "podcast",
            "business", "sports", "vlog"), Modifier.fillMaxWidth()) { update("genre", it) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // Clip this creator's most-recent upload on demand (YouTube): queues a
            // clip job for their latest video.
            if (platform == "youtube") {
                // The body carries only the channel id, and the last argument is the message
                // handed to send alongside it.
                OutlinedButton(
                    onClick = { send("/api/watch/latest", JSONObject().put("id", id), "Queued their latest video") },
                    modifier = Modifier.weight(1f)
                ) { Text("Clip their latest", maxLines = 2, softWrap = true) }
            }
            // Delete only sets the shared flag to true, so the actual removal depends on whatever
            // observes askDelete.
            OutlinedButton({ askDelete.value = true }, Modifier.weight(1f)) { Text("Delete") }
        }
    }
}

/** The expanded body of one watched-channel card, as the card's AnimatedVisibility draws it. */
internal class ChannelCardSettings(
    private val c: JSONObject,
    private val upd: (String, Any?) -> Unit,
    private val templates: List<String>,
    private val send: (String, JSONObject, String?) -> Unit,
    private val id: String,
    private val askDelState: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: AnimatedVisibilityScope) = ChannelCardContent(c, upd, templates, send, id, askDelState)
}
