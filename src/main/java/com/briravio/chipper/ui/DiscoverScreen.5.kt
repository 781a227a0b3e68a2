package com.briravio.chipper.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briravio.chipper.AppModel
import com.briravio.chipper.net.objects
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun CampaignsView(model: AppModel) {
    val ctx = LocalContext.current
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    // Starts from the cached response so the list shows at once; null means nothing cached yet and
    // shows skeletons.
    var data by remember { mutableStateOf(model.cached("/api/campaigns")) }
    // Only the tab survives configuration changes. Data and any open editor live in plain remember
    // and are lost then.
    var tab by rememberSaveable { mutableStateOf("open") }
    var editing by remember { mutableStateOf<JSONObject?>(null) }

    LaunchedEffect(Unit) {
        // Poll quickly while the board is being refreshed, otherwise once a minute.
        while (true) {
            // A failed load is swallowed and leaves the previous data in place; the loop keeps
            // going until the effect is cancelled when this view leaves composition.
            val result = runCatching { model.load("/api/campaigns") }
            if (result.isSuccess) data = result.getOrNull()
            // On a failed load this reads the last good data, so a board last seen as busy keeps
            // the 3-second poll running even while requests fail.
            val busy = (data?.optJSONObject("board"))?.optBoolean("busy") == true
            delay(if (busy) 3_000L else 60_000L)
        }
    }

    // Computed once per composition so the chip count, the hearts and the saved tab all read the
    // same list.
    val saved: List<JSONObject> = data?.optJSONArray("mine")?.objects() ?: emptyList()

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (data == null) {
            CardSkeleton(3)
            CardSkeleton(3)
        } else {
            val board = data?.optJSONObject("board") ?: JSONObject()
            Row(verticalAlignment = Alignment.CenterVertically) {
                FilterChip(
                    tab == "open",
                    onClick = {
                        tab = "open"
                    },
                    label = { Text("Open") })
                Spacer(Modifier.width(6.dp))
                FilterChip(
                    tab == "saved",
                    onClick = {
                        tab = "saved"
                    },
                    label = {
                        Text("Saved" + if (saved.isNotEmpty()) " (${saved.size})" else "")
                    })
                Spacer(Modifier.weight(1f))
                if (tab == "open") IconButton(onClick = {
                    scope.launch {
                        // A failed refresh changes nothing here; later board progress arrives
                        // through the poll loop.
                        runCatching { model.followPost("/api/campaigns/refresh", JSONObject(), data) }
                            .onSuccess { data = it }
                    }
                }) { Icon(Icons.Default.Refresh, null) }
                else IconButton(onClick = {
                    editing = JSONObject()
                }) { Icon(Icons.Default.Add, null) }
            }
            if (tab == "open") {
                if (board.optBoolean("busy")) LinearProgressIndicator(Modifier.fillMaxWidth())
                val err = board.optString("error")
                // The error is shown on top of whatever rows exist, not in place of them.
                if (err.isNotEmpty()) Text(err, fontSize = 12.sp, color = bad)
                val rows = board.optJSONArray("rows")?.objects() ?: emptyList()
                // Hidden while busy, so the empty notice never shows under a running progress bar.
                if (rows.isEmpty() && !board.optBoolean("busy")) Text(
                    "No open campaigns found right now. Pull again later with the refresh button.",
                    fontSize = 12.5.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                rows.forEach { r ->
                    val sv = campaignsViewSavedOf(saved, r.optString("url"))
                    fun postField(): String {
                        return r.optString("poster")
                    }

                    fun toggleSave(): () -> Unit {
                        return { saveCampaign(model, sv, r, scope, toast) { data = it } }
                    }

                    fun subtitle(): String {
                        // Whole rates drop the decimal: 2.0 gives "$2 per 1K views", 2.5 gives
                        // "$2.5 per 1K views".
                        val pay = if (r.optString("kind") == "rate") {
                            val rate = r.optDouble("amount")
                            "$" + (if (rate % 1.0 == 0.0) rate.toInt().toString() else rate.toString()) + " per 1K views"
                        } else "$" + views(r.optDouble("amount").toLong()) + " prize pool"
                        // Organizer and the gaming tag are appended only when present, e.g. "$3
                        // per 1K views · Brand · gaming".
                        return pay + (if (r.optString("organizer").isNotEmpty()) " · " + r.optString("organizer") else "") + (if (r.optBoolean(
                                "gaming"
                            )
                        ) " · gaming" else "")
                    }

                    CampaignRow(
                        poster = postField(),
                        title = r.optString("title"),
                        subtitle = subtitle(),
                        saved = sv != null,
                        onOpen = {
                            campaignsViewOpen(ctx, r.optString("url"))
                        },
                        onSave = toggleSave()
                    )
                }
                val other = board.optJSONArray("platforms")?.objects() ?: emptyList()
                if (other.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text("More places to find campaigns", style = MaterialTheme.typography.titleSmall)
                    other.forEach { p ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .clickable { campaignsViewOpen(ctx, p.optString("url")) }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(p.optString("name"), fontWeight = FontWeight.SemiBold)
                                Text(
                                    p.optString("pays"),
                                    fontSize = 12.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            Icon(Icons.Default.OpenInNew, null, Modifier.size(18.dp))
                        }
                    }
                }
            } else {
                if (saved.isEmpty()) Text(
                    "Tap the heart on a campaign to save it here. Saved campaigns can be picked when you clip a video, so Chipper follows their brief.",
                    fontSize = 12.5.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                saved.forEach { s ->
                    fun subline(): String {
                        // Empty parts are dropped before joining: rate "2", length "30", ends
                        // "Friday" gives "2 · 30 s · ends Friday". With all three empty, the line
                        // falls back to the long-press hint.
                        return listOf(
                            s.optString("rate"),
                            if (s.optString("length").isNotEmpty()) s.optString("length") + " s" else "",
                            if (s.optString("ends").isNotEmpty()) "ends " + s.optString("ends") else ""
                        ).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { "Long-press to edit" }
                    }

                    CampaignRow(
                        poster = "",
                        title = s.optString("name"),
                        subtitle = subline(),
                        saved = true,
                        onOpen = {
                            val link = s.optString("url")
                            if (link.isNotEmpty()) campaignsViewOpen(ctx, link) else editing = s
                        },
                        onSave = { saveCampaign(model, s, null, scope, toast) { data = it } },
                        onLongPress = { editing = s }
                    )
                }
            }
        }
    }

    // A local copy lets the compiler smart-cast the delegated state to non-null for the dialog
    // below.
    val edit = editing
    if (edit != null) {
        /** Dialog state */
        var name by remember(edit) { mutableStateOf(edit.optString("name")) }
        var rate by remember(edit) { mutableStateOf(edit.optString("rate")) }
        var length by remember(edit) { mutableStateOf(edit.optString("length")) }
        var url by remember(edit) { mutableStateOf(edit.optString("url")) }
        var brief by remember(edit) { mutableStateOf(edit.optString("brief")) }

        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        runCatching {
                            // Fields go out exactly as typed, rate and length included, with no
                            // number check here. The dialog closes only on success; on failure it
                            // stays open and shows a toast.
                            model.followPost(
                                "/api/campaigns/save",
                                JSONObject(
                                    mapOf<String, Any>(
                                        "id" to edit.optString("id"),
                                        "name" to name,
                                        "rate" to rate,
                                        "length" to length,
                                        "url" to url,
                                        "brief" to brief
                                    )
                                ),
                                data
                            )
                        }
                            .onSuccess { data = it; editing = null }
                            .onFailure { toast(it.message ?: "could not save") }
                    }
                }) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = {
                    editing = null
                }) { Text("Cancel") }
            },
            title = {
                Text(if (edit.optString("id").isEmpty()) "Add a campaign" else "Edit campaign")
            },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedTextField(
                        name,
                        { v -> name = v },
                        label = { Text("Campaign or brand") },
                        singleLine = true)
                    OutlinedTextField(
                        rate,
                        { v -> rate = v },
                        label = { Text("Pay per 1K views (dollars)") },
                        singleLine = true)
                    OutlinedTextField(
                        length,
                        { v -> length = v },
                        label = { Text("Min seconds (0 = any)") },
                        singleLine = true)
                    OutlinedTextField(
                        url,
                        { v -> url = v },
                        label = { Text("Page link") },
                        singleLine = true)
                    OutlinedTextField(
                        brief,
                        { v -> brief = v },
                        modifier = Modifier.heightIn(min = 120.dp),
                        label = { Text("What you need to do") })
                }
            })
    }
}
