/*
 * Renders the Discover screen, which switches between a YouTube feed and a campaigns board, both
 * built from JSON that AppModel returns for fixed API paths. Each view starts from model.cached,
 * then loops in a LaunchedEffect that calls model.load and writes into a remembered state, polling
 * faster while the server reports work in progress. Buttons post JSON through the model; the reply
 * either replaces the shown state or becomes a toast, and clip requests then call the navigation
 * callback. Campaign save and unsave go through helpers that expect a MutableState, so the heart
 * button wraps its callback in an adapter state whose setter forwards each reloaded value.
 */
package com.briravio.chipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briravio.chipper.AppModel
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.briravio.chipper.net.objects
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.*
import androidx.compose.runtime.*
import android.content.Context
import android.content.Intent
import android.net.Uri

// ---------- Discover (YouTube + campaigns) ----------

@Composable
fun DiscoverScreen(model: AppModel, onStarted: () -> Unit, startView: String? = null, onStartUsed: () -> Unit = {}) {
    // Saved with rememberSaveable, so the chosen tab survives configuration changes and process
    // recreation.
    var tab by rememberSaveable { mutableStateOf("yt") }   // yt | camp
    // Holds the YouTube sub-view ("hot", "new" or "channels"); YouTubeFeed only reads it and
    // writes back through its onSort callback.
    var ytView by rememberSaveable { mutableStateOf("hot") }
    // Keyed on startView, so it runs again only when the caller passes a new value; only
    // "channels" has an effect, and onStartUsed is called after it is applied, while null or any
    // other value leaves both selections unchanged.
    LaunchedEffect(startView) {
        if (startView == "channels") { tab = "yt"; ytView = "channels"; onStartUsed() }
    }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp)) {
            Text("Discover", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(selected = tab == "yt", onClick = { tab = "yt" },
                    label = ytChipLabel, leadingIcon = ytChipIcon)
                FilterChip(selected = tab == "camp", onClick = { tab = "camp" },
                    label = campaignChipLabel, leadingIcon = campaignChipIcon)
            }
        }
        // The feed gets the sort value and a setter instead of owning it, so the selection lives
        // in this screen's saveable state.
        if (tab == "yt") YouTubeFeed(model, onStarted, ytView) { ytView = it } else CampaignsView(model)
    }
}

/**
 * Label and icon slots for the top chips; the icons pass a null content description because the
 * chip label already names the tab.
 */
private val ytChipLabel: @Composable () -> Unit = { Text("YouTube") }
private val ytChipIcon: @Composable () -> Unit = { Icon(Icons.Default.PlayArrow, null, Modifier.size(18.dp)) }
private val campaignChipLabel: @Composable () -> Unit = { Text("Campaigns") }
private val campaignChipIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(18.dp)) }

// YouTube feed: refresh header, live streams, sort chips and recent uploads.
@Composable
private fun YouTubeFeed(model: AppModel, onGoToClips: () -> Unit, sort: String, onSort: (String) -> Unit) {
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    // Seeded from the model's cache, which may be null; the column below then shows skeleton cards
    // until the first successful load.
    val state = remember { mutableStateOf(model.cached("/api/youtube")) }
    // Poll the feed: every 30s, or every 3s while a refresh is still running.
    LaunchedEffect(Unit) {
        while (true) {
            // A failed load is swallowed and the previous feed stays on screen, so the loop keeps
            // going while offline.
            runCatching { model.load("/api/youtube") }.onSuccess { state.value = it }
            // With a null state the safe call yields null, which is not true, so the wait is 30 s;
            // for example a reply holding "refreshing": true makes the next load come 3 s later.
            delay(if (state.value?.optBoolean("refreshing") == true) 3_000 else 30_000)
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Read once per recomposition so each section below draws from the same snapshot of the
        // feed.
        val data = state.value
        if (data == null) {
            CardSkeleton(3)
            CardSkeleton(3)
            // Leaves only the Column lambda, so no header, chips or lists are drawn while there is
            // no data yet.
            return@Column
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (data.optBoolean("refreshing")) "Checking channels…"
                else "Updated ${ago(data.optDouble("checked", 0.0))}",
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            IconButton(
                onClick = {
                    scope.launch {
                        // The refresh reply replaces the feed directly; if it carries
                        // "refreshing": true, the poll loop switches to the 3 s cadence after its
                        // current wait ends. Failures are ignored silently.
                        runCatching { model.post("/api/youtube/refresh") }
                            .onSuccess { state.value = it }
                    }
                }
            ) { Icon(Icons.Filled.Refresh, "Refresh") }
        }

        // A missing "live" array becomes an empty list, which hides the whole live section.
        val live = data.optJSONArray("live")?.let { objects(it) } ?: emptyList()
        // Live streams are left out of the channel view, which shows only the chips and the
        // channel picker.
        if (live.isNotEmpty() && sort != "channels") {
            Text("Live now", style = MaterialTheme.typography.titleMedium)
            live.forEach { video ->
                VideoRow(
                    thumbnail = "https://i.ytimg.com/vi/${video.optString("id")}/mqdefault.jpg",
                    title = video.optString("title"),
                    channel = video.optString("channel"),
                    meta = "LIVE",
                    live = true,
                    action = "Clip live",
                    onClick = {
                        scope.launch {
                            // A live clip request sends only the watch URL; on success the reply's
                            // "path" goes into the toast and onGoToClips navigates away, and on
                            // failure the exception message or "Failed" is shown.
                            runCatching {
                                model.post(
                                    "/api/clip",
                                    JSONObject().put(
                                        "url",
                                        "https://www.youtube.com/watch?v=${video.optString("id")}"
                                    )
                                )
                            }
                                .onSuccess { toast.show("Live clip requested: ${it.optString("path")}"); onGoToClips() }
                                .onFailure { toast.show(it.message ?: "Failed") }
                        }
                    }
                )
            }
        }

        // Scrolls horizontally so the three two-line chips fit on narrow screens.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each chip's selection comes from the sort parameter, so a tap shows only after the
            // parent stores the new value and recomposes.
            FilterChip(selected = sort == "hot", onClick = { onSort("hot") }, label = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Hot", fontSize = 13.sp)
                    Text("views/day", fontSize = 9.sp)
                }
            })
            FilterChip(selected = sort == "new", onClick = { onSort("new") }, label = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("New", fontSize = 13.sp)
                    Text("newest", fontSize = 9.sp)
                }
            })
            FilterChip(selected = sort == "channels", onClick = { onSort("channels") }, label = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("By channel", fontSize = 13.sp)
                    Text("pick & auto-clip", fontSize = 9.sp)
                }
            }, leadingIcon = { Icon(Icons.Filled.GridView, contentDescription = null, modifier = Modifier.size(18.dp)) })
        }

        if (sort == "channels") {
            // The channel view replaces the upload list entirely.
            AutoClipScreen(model, true, "channels")
        } else {
            // Both branches yield a Double so one comparator fits both: "hot" ranks by per_day,
            // for example 50 000 before 1 200, while "new" ranks by the published timestamp, where
            // a missing value counts as 0.0 and sorts last. Only the top 30 are kept.
            val sorted = (data.optJSONArray("videos")?.let { objects(it) } ?: emptyList())
                .sortedByDescending { if (sort == "hot") it.optLong("per_day").toDouble() else it.optDouble("published", 0.0) }
                .take(30)
            // When the list is empty this message is the only output, because the loop below then
            // draws nothing.
            if (sorted.isEmpty()) Text("No uploads from the last 30 days yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            sorted.forEach { video ->
                VideoRow(
                    thumbnail = "https://i.ytimg.com/vi/${video.optString("id")}/mqdefault.jpg",
                    title = video.optString("title"),
                    channel = video.optString("channel"),
                    meta = "${views(video.optLong("views"))} views · ${views(video.optLong("per_day"))}/day · ${ago(video.optDouble("published"))}",
                    live = false,
                    action = "Clip it",
                    onClick = {
                        scope.launch {
                            // Unlike the live request, this one sends the video id, title,
                            // channel, thumbnail and description along with the URL.
                            runCatching {
                                val id = video.optString("id")
                                model.post(
                                    "/api/clip",
                                    JSONObject()
                                        .put("url", "https://www.youtube.com/watch?v=$id")
                                        .put("video_id", id)
                                        .put("title", video.optString("title"))
                                        .put("uploader", video.optString("channel"))
                                        .put("thumbnail", video.optString("thumbnail"))
                                        .put("description", video.optString("description"))
                                )
                            }
                                .onSuccess { toast.show("Clip requested: ${it.optString("path")}"); onGoToClips() }
                                .onFailure { toast.show(it.message ?: "Failed") }
                        }
                    }
                )
            }
        }
    }
}

/**
 * Compact count with one decimal, for example 1 234 567 gives "1.2M", 15 000 gives "15.0K" and 999
 * stays "999"; negative numbers fall through to the plain digits.
 */
private fun views(n: Long): String = when {
    n >= 1_000_000_000 -> "%.1fB".format(n / 1e9)
    n >= 1_000_000 -> "%.1fM".format(n / 1e6)
    n >= 1_000 -> "%.1fK".format(n / 1e3)
    else -> n.toString()
}

/**
 * Takes a timestamp in seconds and compares it with the clock in milliseconds; integer division
 * truncates, so 90 minutes gives "1h ago" and 47 hours gives "1d ago".
 */
private fun ago(ts: Double): String {
    val diff = System.currentTimeMillis() - (ts * 1000).toLong()
    val h = diff / 3_600_000
    return when {
        // A timestamp in the future makes diff negative, which lands here and prints a negative
        // minute count.
        h < 1 -> "${diff / 60_000} min ago"
        h < 24 -> "${h}h ago"
        else -> "${h / 24}d ago"
    }
}

@Composable
private fun VideoRow(
    thumbnail: String,
    title: String,
    channel: String,
    meta: String,
    live: Boolean,
    action: String,
    onClick: () -> Unit
) {
    // The card itself has no click handler; only the outlined button below fires onClick.
    Card {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The Box stacks the LIVE badge over the thumbnail's top-start corner.
            Box {
                // The fixed size with Crop keeps every row the same height whatever the image's
                // aspect ratio, and the surfaceVariant background shows while the image loads or
                // if it fails.
                AsyncImage(
                    model = thumbnail,
                    contentDescription = null,
                    modifier = Modifier
                        .size(width = 124.dp, height = 70.dp)
                        .clip(MaterialTheme.shapes.small)
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentScale = ContentScale.Crop
                )
                if (live) {
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = Color(0xFFFF3B30),
                        modifier = Modifier.padding(4.dp).align(Alignment.TopStart)
                    ) { Text("LIVE", color = Color.White, fontSize = 9.sp, modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp)) }
                }
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1f lets the text column take the width left after the thumbnail and spacer,
            // so long titles wrap and then ellipsize at two lines.
            Column(Modifier.weight(1f)) {
                Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 20.sp)
                Spacer(Modifier.height(5.dp))
                Text(channel, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                Spacer(Modifier.height(7.dp))
                // The small padding keeps the button compact; its label is the action text passed
                // in, such as "Clip it" or "Clip live".
                OutlinedButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)) {
                    Icon(Icons.Filled.ContentCut, contentDescription = null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(action, fontSize = 12.sp)
                }
            }
        }
    }
}

// Posts a start request for a feed video and reports the outcome with a toast.
private fun youTubeFeedStart(
    scope: CoroutineScope,
    model: AppModel,
    toaster: Toaster,
    onStarted: () -> Unit,
    path: String,
    body: JSONObject,
    msg: String,
): Job = scope.launch {
    // Posts through model.api rather than model.post; the reply body is discarded, only success or
    // failure matters, and onStarted runs only after the toast on success.
    runCatching { model.api.post(path, body) }
        .onSuccess {
            toaster.show(msg)
            onStarted()
        }
        .onFailure { toaster.show(it.message ?: "Failed") }
}

/**
 * Picks a free recording slot from the cached "/api/state" only, with no network call, so a
 * missing cache or a missing "jobs" array also ends in the busy message.
 */
private fun recordYouTubeFeedVideo(
    scope: CoroutineScope,
    model: AppModel,
    video: JSONObject,
    toaster: Toaster,
    onStarted: () -> Unit,
) {
    // A stream slot is free when its job is not currently running.
    val slot = model.cached("/api/state")
        ?.optJSONArray("jobs")
        ?.objects()
        ?.firstOrNull { it.optString("state", "idle") in setOf("idle", "error", "stopped", "done") }
        ?.optInt("slot")
    // A job without a "state" defaults to "idle" and counts as free; a matching job without "slot"
    // yields slot 0 from optInt.
    if (slot == null) {
        toaster.show("All stream slots are busy. Stop one in Make clips first")
        return
    }
    val body = JSONObject()
        .put("slot", slot)
        .put("url", "https://www.youtube.com/watch?v=${video.optString("id")}")
    // The toast names the channel being recorded; navigation through onStarted happens only if the
    // start post succeeds.
    youTubeFeedStart(scope, model, toaster, onStarted, "/api/start", body, "Recording ${video.optString("channel")}")
}

private fun clipYouTubeFeedVideo(
    scope: CoroutineScope,
    model: AppModel,
    video: JSONObject,
    toaster: Toaster,
    onStarted: () -> Unit,
) {
    // Requests clipping of the finished video with a fixed count of 5 clips.
    val body = JSONObject()
        .put("url", "https://www.youtube.com/watch?v=${video.optString("id")}")
        .put("clips", 5)
    // The toast quotes at most the first 40 characters of the title.
    youTubeFeedStart(
        scope,
        model,
        toaster,
        onStarted,
        "/api/vod/start",
        body,
        "Clipping \"${video.optString("title").take(40)}\"",
    )
}

private val FloatingNavBack = Color(0xFF081522)

private data class DiscoverCategory(val id: String, val title: String)

private data class DiscoverItem(
    val id: String,
    val title: String,
    val url: String,
    val channelTitle: String,
    val scheduledStart: String,
    val isLive: Boolean,
    val thumbnailUrl: String
)

private data class DiscoverSection(
    val key: String,
    val title: String,
    val subtitle: String,
    val items: List<DiscoverItem>
)

/**
 * Public UI models for a stream and a category, visible outside this file, unlike the private
 * holders above.
 */
data class TwitchStreamUi(
    val id: String,
    val title: String,
    val userName: String,
    val gameName: String,
    val viewerCount: Int,
    val isLive: Boolean,
    val thumbnailUrl: String,
    val url: String
)

data class TwitchCategoryUi(
    val id: String,
    val title: String
)

private data class DiscoverTab(val id: String, val title: String)

/**
 * Turns a snake_case key into a label, for example "open_now" becomes "Open now"; an empty string
 * stays empty.
 */
private fun String.toTitle(): String = replace('_', ' ').replaceFirstChar { it.uppercase() }

@Composable
private fun CampaignsView(model: AppModel) {
    val ctx = LocalContext.current
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    // Plain remember, not saveable, so the shown data and any open dialog reset when the screen is
    // recreated, while the tab choice is kept.
    var data by remember { mutableStateOf(model.cached("/api/campaigns")) }
    var tab by rememberSaveable { mutableStateOf("open") }
    var editing by remember { mutableStateOf<JSONObject?>(null) }

    LaunchedEffect(Unit) {
        // Poll quickly while the board is being refreshed, otherwise once a minute.
        while (true) {
            val result = runCatching { model.load("/api/campaigns") }
            // A failed load keeps the previous data, and busy below is read from whatever data is
            // now held.
            if (result.isSuccess) data = result.getOrNull()
            // A missing board or "busy" flag counts as not busy, giving the 60 s wait.
            val busy = (data?.optJSONObject("board"))?.optBoolean("busy") == true
            delay(if (busy) 3_000L else 60_000L)
        }
    }

    // Derived anew on every recomposition from "mine"; it drives the Saved chip count and whether
    // each board row's heart shows as saved.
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
            // Falls back to an empty object so every opt call below returns its default instead of
            // failing.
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
                // The trailing button depends on the tab: Refresh on the open board, Add on the
                // saved list, which opens the dialog with an empty record titled "Add a campaign".
                if (tab == "open") IconButton(onClick = {
                    scope.launch {
                        // The current data goes along with the post, and the result replaces the
                        // board; failures are ignored and the poll loop keeps running.
                        runCatching { model.followPost("/api/campaigns/refresh", JSONObject(), data) }
                            .onSuccess { data = it }
                    }
                }) { Icon(Icons.Default.Refresh, null) }
                else IconButton(onClick = {
                    editing = JSONObject()
                }) { Icon(Icons.Default.Add, null) }
            }
            if (tab == "open") {
                // The progress bar shows while the board is busy and the empty-board message is
                // held back until it finishes, so a running refresh does not read as "nothing
                // found".
                if (board.optBoolean("busy")) LinearProgressIndicator(Modifier.fillMaxWidth())
                val err = board.optString("error")
                if (err.isNotEmpty()) Text(err, fontSize = 12.sp, color = bad)
                val rows = board.optJSONArray("rows")?.objects() ?: emptyList()
                if (rows.isEmpty() && !board.optBoolean("busy")) Text(
                    "No open campaigns found right now. Pull again later with the refresh button.",
                    fontSize = 12.5.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                rows.forEach { r ->
                    val sv = campaignsViewSavedOf(saved, r.optString("url"))
                    // The row's "poster" field supplies the image URL.
                    fun postField(): String {
                        return r.optString("poster")
                    }

                    fun toggleSave(): () -> Unit {
                        return { saveCampaign(model, sv, r, scope, toast) { data = it } }
                    }

                    fun subtitle(): String {
                        // For "rate" campaigns a whole amount drops its decimals, so 2.0 gives "$2
                        // per 1K views" and 2.5 gives "$2.5 per 1K views"; otherwise the amount
                        // goes through views(), so 15 000 gives "$15.0K prize pool".
                        val pay = if (r.optString("kind") == "rate") {
                            val rate = r.optDouble("amount")
                            "$" + (if (rate % 1.0 == 0.0) rate.toInt().toString() else rate.toString()) + " per 1K views"
                        } else "$" + views(r.optDouble("amount").toLong()) + " prize pool"
                        // Appends the organizer and a gaming flag only when present, for example
                        // "$2 per 1K views · Acme · gaming".
                        return pay + (if (r.optString("organizer").isNotEmpty()) " · " + r.optString("organizer") else "") + (if (r.optBoolean(
                                "gaming"
                            )
                        ) " · gaming" else "")
                    }

                    CampaignRow(
                        imageUrl = postField(),
                        title = r.optString("title"),
                        subtitle = subtitle(),
                        saved = sv != null,
                        onClick = {
                            campaignsViewOpen(ctx, r.optString("url"))
                        },
                        onSaveClick = toggleSave()
                    )
                }
                // Optional list of outside sites, each shown with its name and pay note and
                // opening its url on tap.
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
                // Saved tab: the hint appears only when nothing is saved yet.
                if (saved.isEmpty()) Text(
                    "Tap the heart on a campaign to save it here. Saved campaigns can be picked when you clip a video, so Chipper follows their brief.",
                    fontSize = 12.5.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                saved.forEach { s ->
                    fun subline(): String {
                        return listOf(
                            s.optString("rate"),
                            if (s.optString("length").isNotEmpty()) s.optString("length") + " s" else "",
                            if (s.optString("ends").isNotEmpty()) "ends " + s.optString("ends") else ""
                        ).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { "Long-press to edit" }
                    }

                    // Saved rows pass no image; a tap opens the link, or the editor when there is
                    // none, and the heart calls saveCampaign with a null row, which only unsaves.
                    CampaignRow(
                        imageUrl = "",
                        title = s.optString("name"),
                        subtitle = subline(),
                        saved = true,
                        onClick = {
                            val link = s.optString("url")
                            if (link.isNotEmpty()) campaignsViewOpen(ctx, link) else editing = s
                        },
                        onSaveClick = { saveCampaign(model, s, null, scope, toast) { data = it } },
                        onLongClick = { editing = s }
                    )
                }
            }
        }
    }

    // Copied to a local val so the null check smart-casts for the dialog.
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
                        // Sends every field, including an empty id for a new campaign; on success
                        // the reply replaces data and the dialog closes, while on failure it stays
                        // open with the typed text and a toast.
                        runCatching {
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
                    // Seconds are kept as free text; nothing here checks that they are numeric.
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

private fun readCampaigns(state: MutableState<JSONObject>): JSONObject = state.value

internal fun readText(state: MutableState<String>): String = state.value

private fun readSelected(state: MutableState<JSONObject>): JSONObject? =
    state.value

/**
 * Empty urls are skipped, and runCatching swallows a failed launch such as when no app can handle
 * the link.
 */
private fun campaignsViewOpen(context: Context, url: String) {
    if (url.isNotEmpty()) {
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }
}

/**
 * Runs in the given scope and returns its Job; the in-projection accepts a state of any supertype
 * of JSONObject.
 */
internal fun reloadCampaigns(scope: CoroutineScope, model: AppModel, state: MutableState<in JSONObject>) = scope.launch {
    // A failed load leaves the shown campaigns as they were.
    runCatching { model.load("/api/campaigns") }.onSuccess { setCampaigns(state, it) }
}

// An empty url never matches a saved campaign.
private fun campaignsViewSavedOf(campaigns: List<JSONObject>, url: String): JSONObject? =
    campaigns.firstOrNull { url.isNotEmpty() && it.optString("url") == url }

/**
 * Converts a board row into a saved record: the title is capped at 80 characters and the pay
 * becomes, for example, "$2.5/1K" for a rate or "$15.0K pool" otherwise, before a reload refreshes
 * the state.
 */
private fun saveCampaign(scope: CoroutineScope, model: AppModel, toaster: Toaster, state: MutableState<JSONObject>, c: JSONObject) = scope.launch {
    runCatching {
        val amount = c.optDouble("amount")
        // In "$$amount" the first dollar sign is literal and the second starts the template, so
        // 2.5 becomes "$2.5".
        val rate = if (c.optString("kind") == "rate") "$$amount/1K" else "$${views(amount.toLong())} pool"
        model.api.post("/api/campaigns", JSONObject()
            .put("name", c.optString("title").take(80))
            .put("url", c.optString("url"))
            .put("brief", c.optString("brief"))
            .put("rate", rate)
        )
    }.onSuccess { toaster.show("Saved"); reloadCampaigns(scope, model, state) }
        .onFailure { toaster.show(it.message ?: "Could not save") }
}

private fun unsaveCampaign(scope: CoroutineScope, model: AppModel, toaster: Toaster, state: MutableState<JSONObject>, c: JSONObject) = scope.launch {
    // Deletes by the saved record's id and reloads on success; a failure shows no toast.
    runCatching { model.api.post("/api/campaigns", JSONObject().put("delete", c.optString("id"))) }
        .onSuccess { toaster.show("Removed from saved"); reloadCampaigns(scope, model, state) }
}

private fun onCampaignsRefresh(scope: CoroutineScope, model: AppModel, campaigns: MutableState<JSONObject?>) {
    scope.launch { campaignsViewLoad(model, campaigns) }
}

/**
 * An existing saved record means the tap unsaves it; otherwise the row is saved as new.
 */
private fun onCampaignToggle(saved: JSONObject?, c: JSONObject, scope: CoroutineScope, model: AppModel, toaster: Toaster, campaigns: MutableState<JSONObject>) {
    if (saved != null) unsaveCampaign(scope, model, toaster, campaigns, saved) else saveCampaign(scope, model, toaster, campaigns, c)
}

private fun onCampaignUnsave(c: JSONObject, scope: CoroutineScope, model: AppModel, toaster: Toaster, campaigns: MutableState<JSONObject>) {
    unsaveCampaign(scope, model, toaster, campaigns, c)
}

/**
 * The heart of a campaign row: saves the board [row], or unsaves the [saved] record (rows of the
 * saved tab pass no row), then hands the reloaded campaigns to [onData].
 */
private fun saveCampaign(model: AppModel, saved: JSONObject?, row: JSONObject?, scope: CoroutineScope, toast: Toaster, onData: (JSONObject) -> Unit) {
    // The toggles store the reload in a state; this one hands it on.
    val state = object : MutableState<JSONObject> {
        // Every assignment is forwarded to onData, so the reload done by the save and unsave
        // helpers reaches the screen; the initial empty object is set without the setter and is
        // not forwarded.
        override var value = JSONObject()
            set(v) { field = v; onData(v) }
        override fun component1() = value
        // The setter lambda assigns through value, so destructured writes are forwarded as well.
        override fun component2(): (JSONObject) -> Unit = { value = it }
    }
    // A board row toggles; with no row a saved record is only removed, and with neither nothing is
    // sent.
    if (row != null) onCampaignToggle(saved, row, scope, model, toast, state) else if (saved != null) onCampaignUnsave(saved, scope, model, toast, state)
}

private fun onCampaignSelect(c: JSONObject, selected: MutableState<JSONObject>) {
    setSelectedCampaign(selected, c)
}
internal fun readCampaignName(state: MutableState<String>):String=state.value
internal fun readCampaignRate(state: MutableState<String>):String=state.value
internal fun readCampaignLength(state: MutableState<String>):String=state.value
internal fun readCampaignUrl(state: MutableState<String>):String=state.value
internal fun readCampaignBrief(state: MutableState<String>):String=state.value
