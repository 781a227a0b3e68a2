package com.briravio.chipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.briravio.chipper.AppModel
import com.briravio.chipper.net.objects
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// YouTube feed: refresh header, live streams, sort chips and recent uploads.
@Composable
private fun YouTubeFeed(model: AppModel, onGoToClips: () -> Unit, sort: String, onSort: (String) -> Unit) {
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    // Starts from the cached feed so the screen can render before the first load. A null cache
    // shows skeletons until a load succeeds.
    val state = remember { mutableStateOf(model.cached("/api/youtube")) }
    // Poll the feed: every 30s, or every 3s while a refresh is still running.
    LaunchedEffect(Unit) {
        while (true) {
            // Load errors are swallowed so polling keeps going. The loop is cancelled only when
            // this composable leaves composition.
            runCatching { model.load("/api/youtube") }.onSuccess { state.value = it }
            // The interval is read from the last successful response, so a failed load keeps the
            // previous pace. After a manual refresh the faster 3s pace only starts once the delay
            // already running ends, which can be up to 30s.
            delay(if (state.value?.optBoolean("refreshing") == true) 3_000 else 30_000)
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        val data = state.value
        if (data == null) {
            CardSkeleton(3)
            CardSkeleton(3)
            // Leaves the column early so nothing below reads data before it exists.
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
                        // The refresh response replaces the whole feed state, so it is read with
                        // the same keys as the polled feed.
                        runCatching { model.post("/api/youtube/refresh") }
                            .onSuccess { state.value = it }
                    }
                }
            ) { Icon(Icons.Filled.Refresh, "Refresh") }
        }

        val live = data.optJSONArray("live")?.let { objects(it) } ?: emptyList()
        // Live streams are hidden in channel mode, where the channel picker replaces the feed.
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
                            runCatching {
                                // A live stream sends only the watch URL. Uploads below also send
                                // their metadata.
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

        // Scrolls horizontally so all three chips stay reachable on narrow screens.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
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
            AutoClipScreen(model, true, "channels")
        } else {
            // Hot ranks by per_day and New by the published timestamp. per_day is converted to
            // Double so both branches give one comparable type. Videos missing the key read as 0
            // and sort last. At most 30 rows are shown.
            val sorted = (data.optJSONArray("videos")?.let { objects(it) } ?: emptyList())
                .sortedByDescending { if (sort == "hot") it.optLong("per_day").toDouble() else it.optDouble("published") }
                .take(30)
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

private fun views(n: Long): String = when {
    // Each tier keeps one decimal, so 1,540,000 gives "1.5M" and 999 stays "999". The format uses
    // the default locale, so the decimal separator can be a comma.
    n >= 1_000_000_000 -> "%.1fB".format(n / 1e9)
    n >= 1_000_000 -> "%.1fM".format(n / 1e6)
    n >= 1_000 -> "%.1fK".format(n / 1e3)
    else -> n.toString()
}

private fun ago(ts: Double): String {
    // ts is epoch seconds, hence the *1000. Hours truncate, so 90 minutes (5,400,000 ms) shows "1h
    // ago" and 47 hours shows "1d ago".
    val diff = System.currentTimeMillis() - (ts * 1000).toLong()
    val h = diff / 3_600_000
    return when {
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
    Card {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // A Box stacks the LIVE badge over the thumbnail's top-left corner.
            Box {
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
            // The text column takes the width left after the thumbnail, so long titles ellipsize
            // at two lines instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 20.sp)
                Spacer(Modifier.height(5.dp))
                Text(channel, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                Spacer(Modifier.height(7.dp))
                OutlinedButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)) {
                    Icon(Icons.Filled.ContentCut, contentDescription = null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(action, fontSize = 12.sp)
                }
            }
        }
    }
}
