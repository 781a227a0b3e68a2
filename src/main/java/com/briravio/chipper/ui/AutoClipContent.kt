/*
 * Draws the body of the auto-clip card from a status JSON object. It has up to three sections: a
 * header with on/off state, a status line, a check-now button and a switch; a button showing the
 * watched-channel count; and a form for adding a channel link. Three independent arguments decide
 * which sections appear: showToggle, part and showChannels. The refresh button and the switch hand
 * an endpoint path, a JSON body and a message to send. The add button launches addChannel in the
 * caller's scope. The field text and the in-progress flag live in caller-owned MutableState
 * objects, so they survive recomposition and are shared with addChannel.
 */
package com.briravio.chipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.briravio.chipper.AppModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/** The body of the Auto-clip card - status on top, channels below. */
@Composable
internal fun ColumnScope.AutoClipContent(
    showToggle: Boolean,
    part: String,
    status: JSONObject,
    onChannels: () -> Unit,
    showChannels: Boolean,
    scope: CoroutineScope,
    model: AppModel,
    toaster: Toaster,
    watchState: MutableState<JSONObject?>,
    addState: MutableState<String>,
    addingState: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (showToggle) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        if (status.optBoolean("enabled")) "Auto-clip is on" else "Auto-clip is paused",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Seconds until the next check, taking next_check as epoch seconds. It is read
                    // from the clock only when this recomposes, so the countdown moves only when
                    // something triggers a recomposition. A missing key gives 0.0, which makes
                    // next negative.
                    val next = status.optDouble("next_check", 0.0) - System.currentTimeMillis() / 1000.0
                    // Order matters: paused wins over an active check, and an active check wins
                    // over the countdown. A past or missing next_check falls to an empty line.
                    val line = when {
                        !status.optBoolean("enabled") -> "Switch on to start watching"
                        status.optString("checking").isNotEmpty() -> "Checking ${status.optString("checking")}…"
                        next > 0 -> {
                            // Example: next = 125.7 gives m = 2 and s = "05", so the line reads
                            // "Next check in 2:05".
                            val m = (next / 60).toInt()
                            val s = "%02d".format((next % 60).toInt())
                            "Next check in $m:$s"
                        }
                        else -> ""
                    }
                    Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
                IconButton(
                    onClick = { send(scope, model, toaster, watchState, "/api/watch/check", JSONObject(),
                        "Checking your channels…") },
                ) {
                    Icon(Icons.Default.Refresh, contentDescription = "Check now")
                }
                // The switch shows the enabled flag from status rather than local state, so it
                // flips only once a new status arrives.
                Switch(
                    checked = status.optBoolean("enabled"),
                    onCheckedChange = { on ->
                        send(scope, model, toaster, watchState, "/api/watch",
                            JSONObject().put("enabled", on),
                            if (on) "Auto-clip is on" else "Auto-clip paused")
                    },
                )
            }
        }

        if (part == "toggle") {
            // A missing channels array counts as 0.
            val count = status.optJSONArray("channels")?.length() ?: 0
            OutlinedButton(
                onClick = onChannels,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            ) {
                Text("Watched channels ($count)")
            }
        }

        if (showChannels) {
            OutlinedTextField(
                value = addState.value,
                onValueChange = { addState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Channel link") },
                singleLine = true,
            )
            // Disabled for blank input and while an add is running. addingState is set before the
            // launch so a second tap cannot start another add.
            Button(
                enabled = addState.value.isNotBlank() && !addingState.value,
                onClick = {
                    addingState.value = true
                    scope.launch { addChannel(model, addState, toaster, watchState, addingState) }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            ) {
                if (addingState.value) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("Checking the channel…")
                } else {
                    Text("Start watching")
                }
            }
        }
    }
}
