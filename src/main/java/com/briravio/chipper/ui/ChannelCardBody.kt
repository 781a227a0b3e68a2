/*
 * Draws the body of one channel card from a JSON record: a header row with a platform icon, the
 * channel name, a one-line status and a toggle button, then an optional last-upload line and a
 * collapsible settings panel. The open state is shared within the card: the header button flips
 * it, and the same value drives both the button icon and the panel's visibility. The update, send
 * and template inputs are not used here and are passed on to ChannelCardSettings.
 */
package com.briravio.chipper.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Being a composable function value that takes a ColumnScope, an instance can be passed wherever
 * card content of that shape is expected.
 */
internal class ChannelCardBody(
    private val c: JSONObject,
    private val openState: MutableState<Boolean>,
    private val upd: (String, Any?) -> Unit,
    private val templates: List<String>,
    private val send: (String, JSONObject, String?) -> Unit,
    private val id: String,
    private val askDelState: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(card: ColumnScope) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val platform = c.optString("platform")
                // Any platform other than twitch or tiktok, including an absent field, falls back
                // to the play icon.
                Text(
                    if (platform == "twitch") "🟣" else if (platform == "tiktok") "🎵" else "▶️",
                    fontSize = 18.sp,
                )
                Spacer(Modifier.width(8.dp))
                // The weight makes this column take the row's leftover width, so the toggle button
                // stays at the right edge and a long name is cut with an ellipsis.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    val name = c.optString("name")
                    Text(
                        name,
                        style = MaterialTheme.typography.titleMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // Status line: an error wins over the live title, then "new", else offline.
                    val (status, statusColor) = if (c.optString("error").isNotEmpty()) {
                        "⚠ ${c.optString("error").take(50)}" to bad
                    } else if (c.optString("status") == "live") {
                        // For example, a live_now of "Morning stream" shows "LIVE: Morning
                        // stream", while an empty live_now or the literal "live" shows just
                        // "LIVE".
                        val liveNow = c.optString("live_now")
                        "LIVE" + (if (liveNow.isNotEmpty() && liveNow != "live") ": ${liveNow.take(40)}" else "") to bad
                    } else if (c.optString("status") == "new") {
                        "Waiting for the first check" to MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        "Offline" to MaterialTheme.colorScheme.onSurfaceVariant
                    }
                    Text(
                        status,
                        color = statusColor,
                        style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // Flipping this state also switches the icon below and opens or closes the
                // settings panel further down.
                IconButton(onClick = { openState.value = !openState.value }) {
                    Text(if (openState.value) "✕" else "⚙")
                }
            }
            val lastUpload = c.optString("last_upload")
                // The line appears only when last_upload has text, and that text is cut to 70
                // characters.
                if (lastUpload.isNotEmpty()) {
                    Text(
                        "Last new video: ${lastUpload.take(70)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The panel stays composed while its exit animation runs, then leaves the
                // composition until the card is opened again.
                AnimatedVisibility(visible = openState.value) {
                    ChannelCardSettings(c, upd, templates, send, id, askDelState).invoke(this)
                }
            }
    }
}
