/*
 * Shows and edits the auto-clip watch state, a JSON object first read from the cache under
 * "/api/watch" and then reloaded from the server every three seconds. AutoClipScreen uses mode and
 * embedded to decide which sections appear, and it shares one watchState holder with
 * AutoClipContent, ChannelCard and send. send posts an action, then stores the server's reply both
 * in that holder and in model.cache, so the screen redraws from the reply without waiting for the
 * next poll. Stepper is a plus/minus counter that keeps its own copy of the value until the caller
 * supplies a new one.
 */
package com.briravio.chipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.briravio.chipper.AppModel
import com.briravio.chipper.net.objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AutoClipScreen(
    model: AppModel,
    embedded: Boolean = false,
    mode: String = "full",
    onClose: () -> Unit = {},
) {
    // mode "channels" hides the explanatory text, and "toggle" shows only the top card. Any other
    // value, including the default "full", shows every section.
    val channelsOnly = mode == "channels"
    val toggleOnly = mode == "toggle"
    val toaster = LocalToast.current
    val scope = rememberCoroutineScope()
    // Starting from the cached reply lets the screen draw at once. data stays null, and skeletons
    // show, until a cached or loaded value exists.
    val watchState = remember { mutableStateOf(model.cached("/api/watch")) }
    // data is delegated to the same holder that send writes, so a post reply redraws this screen
    // directly.
    var data by watchState
    var error by remember { mutableStateOf("") }
    var addOpen by remember { mutableStateOf(false) }
    val addState = remember { mutableStateOf("") }
    val addingState = remember { mutableStateOf(false) }
    val presets = rememberTemplates(model)

    // Keyed on Unit, this loop starts once when the screen enters composition and is cancelled
    // when it leaves. A failed load is ignored: the previous data stays and the load is retried
    // three seconds later.
    LaunchedEffect(Unit) {
        while (true) {
            runCatching { model.load("/api/watch") }.onSuccess { data = it }
            delay(3000L)
        }
    }

    // Posts to the server and takes the returned watch state as the new one.
    fun send(path: String, body: JSONObject, done: String? = null) =
        send(scope, model, toaster, watchState, path, body, done)

    // When embedded, the column neither scrolls nor pads, so the host layout must provide both.
    Column(
        modifier = if (embedded) Modifier.fillMaxWidth() else Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (!embedded) {
            Text("Auto-clip", style = MaterialTheme.typography.titleLarge)
        }
        if (!channelsOnly) Text(
            "Chipper watches your channels. When one goes live it starts clipping; when one uploads a long video it clips that too.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        // Copying to a local val allows the null check to smart-cast, which a delegated property
        // does not allow.
        val d = data
        if (d == null) {
            CardSkeleton(2)
            // In toggle mode only the placeholder for the single top card appears.
            if (!toggleOnly) { CardSkeleton(3); CardSkeleton(3) }
        } else {
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface),
            ) {
                AutoClipContent(!channelsOnly, mode, d, onClose, !toggleOnly, scope, model, toaster,
                    watchState, addState, addingState)
            }
            // Column is inline, so this return leaves AutoClipScreen itself. In toggle mode
            // nothing after the top card is drawn, including the bottom spacer.
            if (toggleOnly) return
            // A missing "channels" array counts as empty, which shows the hint text instead of
            // cards.
            val channels = d.optJSONArray("channels")?.objects() ?: emptyList()
            if (channels.isEmpty()) Text(
                "No channels yet. Add the channels you clip, then switch Auto-clip on.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            channels.forEach { ch ->
                ChannelCard(ch, presets, ::send)
            }

            val queue = d.optJSONArray("queue")?.objects() ?: emptyList()
            if (queue.isNotEmpty()) {
                Text("Waiting to be clipped", style = MaterialTheme.typography.titleMedium)
                queue.forEach { item ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(MaterialTheme.colorScheme.surface)
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(item.optString("name"), fontWeight = FontWeight.SemiBold)
                            Text(item.optString("title"), maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall)
                        }
                        // Unqueues by the item's url with no done text. A success shows no toast,
                        // but the returned state still refreshes the list.
                        IconButton(onClick = {
                            send("/api/watch/unqueue", JSONObject().put("url", item.optString("url")))
                        }) { Text("×") }
                    }
                }
            }

            if (!embedded) Spacer(Modifier.height(20.dp))
        }
    }

}

/** Posts to the server and takes the returned watch state as the new one. */
fun send(scope: CoroutineScope, model: AppModel, toaster: Toaster, watchState: MutableState<JSONObject?>,
         path: String, body: JSONObject, done: String? = null) {
    // The post runs in the screen's coroutine scope, so leaving the screen cancels it. On success
    // the reply becomes the cache entry that AutoClipScreen reads the next time it opens.
    scope.launch {
        runCatching { model.api.post(path, body) }
            .onSuccess {
                watchState.value = it
                model.cache["/api/watch"] = it
                // On failure the toast shows the exception message, or "Failed" when there is
                // none, and the state stays unchanged.
                if (done != null) toaster.show(done)
            }
            .onFailure { toaster.show(it.message ?: "Failed") }
    }
}

@Composable
private fun ChannelCard(
    c: JSONObject,
    presets: List<String>,
    send: (String, JSONObject, String?) -> Unit,
) {
    val id = c.optString("id")
    // Keying on id resets the dialog flag and the edit flag when this slot starts showing a
    // different channel.
    val confirm = remember(id) { mutableStateOf(false) }
    val edit = remember(id) { mutableStateOf(false) }
    // Saves one setting of this channel.
    val update = { k: String, v: Any? ->
        send("/api/watch/update", JSONObject().put("id", id).put(k, v), "Saved")
    }
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface),
    ) {
        // The card's content lambda has a ColumnScope receiver, so this passes that scope to the
        // lambda that ChannelCardBody returns.
        ChannelCardBody(c, edit, update, presets, send, id, confirm).invoke(this)
    }
    // Dismissing the dialog or pressing Cancel only closes it. Yes closes it and then posts the
    // removal.
    if (confirm.value) {
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = false
                    send("/api/watch/remove", JSONObject().put("id", id), "Removed")
                }) { Text("Yes") }
            },
            dismissButton = {
                TextButton(onClick = { confirm.value = false }) { Text("Cancel") }
            },
            title = { Text("Stop watching ${c.optString("name")}?") },
        )
    }
}

@Composable
fun Stepper(
    label: String,
    value: Int,
    min: Int,
    max: Int,
    step: Int,
    suffix: String,
    onChange: (Int) -> Unit,
) {
    // cur resets whenever the caller passes a new value. Until then it holds local changes, so
    // repeated taps step from the last number shown even before the server replies.
    val cur = remember(value) { mutableStateOf(value) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        OutlinedButton(onClick = {
            if (cur.value - step >= min) { cur.value -= step; onChange(cur.value) }
        }) { Text("−") }
        Text("${cur.value}$suffix", modifier = Modifier.padding(horizontal = 10.dp),
            fontWeight = FontWeight.SemiBold)
        OutlinedButton(onClick = {
            if (cur.value + step <= max) { cur.value += step; onChange(cur.value) }
        }) { Text("+") }
    }
}
