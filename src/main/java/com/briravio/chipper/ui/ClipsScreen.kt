package com.briravio.chipper.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.briravio.chipper.AppModel
import com.briravio.chipper.net.objects
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URLEncoder

// The query string keys Coil's cache: an explicit version, else the model's
// cover version, else the clip's render time.
@Composable
fun coverRequest(model: AppModel, c: JSONObject, version: Any? = null): ImageRequest =
    ImageRequest.Builder(LocalContext.current)
        .data(model.api.url("/cover/${enc(c.optString("name"))}__cover.jpg?${version ?: model.coverV[c.optString("name")] ?: c.optDouble("rendered", 0.0)}"))
        .addHeader("Cookie", model.api.cookieHeader())
        .error(android.R.color.black)
        .crossfade(true).build()

/**
 * Counts only posts whose status is "posted"; other entries under "posts" are ignored, and a clip
 * with no "posts" object gives 0.
 */
fun postedTo(c: JSONObject): Int =
    c.optJSONObject("posts")?.keys()?.asSequence()
        ?.count { c.optJSONObject("posts")?.optJSONObject(it)?.optString("status") == "posted" } ?: 0

// Sum of the views across every post of the clip.
fun totalViews(c: JSONObject): Long {
    // A clip with no "posts" object has 0 views.
    val posts = c.optJSONObject("posts") ?: return 0
    // A post with no "stats" object, or no "views" in it, adds 0.
    return posts.keys().asSequence().sumOf {
        posts.optJSONObject(it)?.optJSONObject("stats")?.optLong("views") ?: 0L
    }
}

/**
 * One decimal below 10K and from 1M up, none in between: 1_234 gives "1.2K", 12_345 gives "12K"
 * and 2_500_000 gives "2.5M".
 */
fun compact(n: Long): String = when {
    n >= 1_000_000 -> "%.1fM".format(n / 1e6)
    n >= 10_000 -> "%.0fK".format(n / 1e3)
    n >= 1_000 -> "%.1fK".format(n / 1e3)
    else -> "$n"
}

@Composable
fun ClipsScreen(model: AppModel, onOpen: (JSONObject, List<JSONObject>) -> Unit) {
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    // Starts from the cached response so the grid can draw before the first load; null means
    // nothing has been loaded yet.
    var clips by remember { mutableStateOf(model.cached("/api/clips")?.optJSONArray("clips")?.objects()) }
    var filter by remember { mutableStateOf(Filter.ALL) }
    var err by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf(setOf<String>()) }
    var askDelete by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var info by remember { mutableStateOf<JSONObject?>(null) }

    // A failed load keeps the last clip list and only records the message. A successful one clears
    // it.
    suspend fun reload() {
        runCatching { model.load("/api/clips") }
            .onSuccess { clips = it.getJSONArray("clips").objects(); err = "" }
            .onFailure { err = it.message ?: "" }
    }

    // Keyed on Unit, so this runs once while the screen is shown and the loop is cancelled when
    // the screen leaves composition. The first load happens straight away, before the first delay.
    LaunchedEffect(Unit) {
        // Poll the clip list every 5 s.
        while (true) { reload(); delay(5000) }
    }

    // Archived clips appear only under POSTED. A failed clip appears only under ALL, because
    // MAKING excludes both "done" and "error".
    val shown = (clips ?: emptyList()).filter {
        when (filter) {
            Filter.ALL -> !it.optBoolean("archived")
            Filter.READY -> !it.optBoolean("archived") && it.optString("status") == "done" && postedTo(it) == 0
            Filter.POSTED -> postedTo(it) > 0
            Filter.MAKING -> !it.optBoolean("archived") && it.optString("status") != "done" && it.optString("status") != "error"
        }
    }

    // Multi-select: long-press starts it; while anything is selected, a tap
    // toggles a tile instead of opening it.
    val selecting = picked.isNotEmpty()

    // While selecting, Back clears the selection instead of leaving the screen.
    BackHandler(selecting) { picked = setOf() }
    Column(Modifier.fillMaxSize()) {
        if (selecting) Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ picked = setOf() }) { Icon(Icons.Default.Check, null) }
            Text("${picked.size} selected", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // Select all, or none once everything shown is selected.
            TextButton({ picked = if (picked.size == shown.size) setOf() else shown.map { it.optString("name") }.toSet() }) { Text(if (picked.size == shown.size) "None" else "All") }
            Button({ askDelete = true }, colors = ButtonDefaults.buttonColors(containerColor = Bad)) { Text("Delete") }
        }
        else Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Filter.entries.forEach {
                FilterChip(filter == it, onClick = { filter = it }, label = { Text(it.label) })
            }
        }
        // Fraction of deletions finished. For example, 3 of 4 gives 0.75.
        deleting?.let { (done, total) -> LinearProgressIndicator({ done / total.toFloat() }, Modifier.fillMaxWidth().padding(horizontal = 12.dp)) }

        // The error text shows only when no list has ever loaded; after that, a failing poll keeps
        // showing the old list.
        if (err.isNotEmpty() && clips == null) Text(err, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
        // The skeleton is drawn when clips is null, before the grid.
        if (clips == null) GridSkeleton()

        // Adaptive columns, each at least 160 dp wide.
        LazyVerticalGrid(GridCells.Adaptive(160.dp), contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Clip names key the grid items, so they must not repeat within the shown list.
            items(shown, key = { it.optString("name") }) { c ->
                ClipCard(model, c, c.optString("name") in picked, selecting,
                    onClick = { if (selecting) picked = picked.toMutableSet().also { s -> if (!s.add(c.optString("name"))) s.remove(c.optString("name")) } else if (c.optBoolean("archived")) info = c else onOpen(c, shown) },
                    onLongClick = { picked = picked.toMutableSet().also { it.add(c.optString("name")) } })
            }
        }

        if (askDelete) {
            // Counts use every clip, not just the shown ones, since the selection survives a
            // filter change.
            val posted = (clips ?: emptyList()).filter { it.optString("name") in picked }.count { !it.optBoolean("archived") && postedTo(it) > 0 }
            val orphaned = (clips ?: emptyList()).filter { it.optString("name") in picked }.count { it.optBoolean("archived") }
            AlertDialog(onDismissRequest = { askDelete = false },
                confirmButton = { TextButton({
                    // Closes the dialog and takes the names before launching, so later selection
                    // changes don't alter this run.
                    askDelete = false; val names = picked.toList()
                    scope.launch {
                        // One at a time, moving the progress bar along.
                        val total = names.size; var done = 0; deleting = 0 to total
                        // Deletes one name at a time, in selection order, so the progress bar can
                        // advance.
                        for (n in names) {
                            api(model) { it.post("/api/delete", JSONObject().put("name", n)) }
                            deleting = ++done to total
                        }
                        // The selection is cleared only after every request, and the list reloads
                        // at once rather than waiting for the next poll.
                        deleting = null; toast(if (total == 1) "Deleted" else "$total clips deleted"); picked = setOf()
                        reload()
                    }
                }) { Text("Delete") } },
                dismissButton = { TextButton({ askDelete = false }) { Text("Cancel") } },
                title = { Text("Delete ${picked.size} clip${if (picked.size == 1) "" else "s"}?") },
                text = { Text(buildString {
                    append("Their videos and files are removed from the PC. This can't be undone.")
                    // Posted clips keep their stats, and published posts stay online.
                    if (posted > 0) append("\n\n$posted of them ${if (posted == 1) "was" else "were"} posted: the thumbnail and views stay in Posted. Delete again from Posted to remove them completely.")
                    if (orphaned > 0) append("\n\n$orphaned ${if (orphaned == 1) "is" else "are"} already in Posted only and will be removed completely.")
                    append("\n\nPosts already on YouTube, Instagram or TikTok stay there.")
                }) })
        }

        // Info for a clip whose video is gone. Deleting it takes two taps, since
        // it also removes the thumbnail and view tracking.
        info?.let { c ->
            var sure by remember(c) { mutableStateOf(false) }
            val uri = LocalUriHandler.current
            AlertDialog(onDismissRequest = { info = null },
                confirmButton = { TextButton({
                    // The first tap only arms the confirmation. `sure` is remembered per clip, so
                    // opening another clip starts unarmed again.
                    if (!sure) { sure = true; return@TextButton }
                    // Takes the name and closes the dialog before the request starts.
                    val name = c.optString("name"); info = null
                    // "purge" is set here, unlike the multi-select delete.
                    scope.launch { api(model) { it.post("/api/delete", JSONObject().put("name", name).put("purge", true)) }
                        toast("Clip removed"); reload() }
                }) { Text(if (sure) "Confirm" else "Delete") } },
                dismissButton = { TextButton({ info = null }) { Text("Close") } },
                title = { Text(c.optString("yt_title").ifEmpty { c.optString("hook") }.ifEmpty { "Posted clip" }, maxLines = 2, overflow = TextOverflow.Ellipsis) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("The video was deleted from the PC. Its views are still tracked here.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        c.optJSONObject("posts")?.let { row ->
                            Box(Modifier.clip(RoundedCornerShape(12.dp)).background(Color(0xFF1D1F28)).padding(8.dp)) {
                                PostViews(row, Modifier)
                            }
                            // One button per post with a live link.
                            row.keys().asSequence().mapNotNull { k -> row.optJSONObject(k)?.takeIf { it.optString("status") == "posted" && it.optString("url").startsWith("http") } }
                                .forEach { p -> TextButton({ runCatching { uri.openUri(p.optString("url")) } }, contentPadding = PaddingValues(0.dp)) { Text("Open") } }
                        }
                        // This warning appears only after the first tap.
                        if (sure) Text("This removes the thumbnail and view tracking too.", color = Bad, style = MaterialTheme.typography.bodySmall)
                    }
                })
        }
    }
}

/**
 * One 9:16 tile showing a cover, a status badge, a title, the source, a score and views. A tap or
 * long-press is passed straight to the callbacks.
 */
@Composable
private fun ClipCard(model: AppModel, c: JSONObject, selected: Boolean, selecting: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    // An archived clip's video is gone but its post stats remain.
    val orphan = c.optBoolean("archived")
    val status = c.optString("status"); val posted = postedTo(c)
    // An unselected tile gets a zero-width border, so its size doesn't change when it is selected.
    val (margin, stroke) = if (selected) 3.dp to Pink else 0.dp to Color.Transparent
    Box(Modifier.fillMaxWidth().aspectRatio(9f / 16f).clip(RoundedCornerShape(16.dp)).background(Color.Black)
        .border(margin, stroke, RoundedCornerShape(16.dp))
        .combinedClickable(onLongClick = onLongClick, onClick = onClick)) {
        AsyncImage(coverRequest(model, c), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // Darkens the lower half so the white text stays readable over any cover.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(.5f to Color.Transparent, 1f to Color.Black.copy(.9f))))
        if (selected) Box(Modifier.fillMaxSize().background(Pink.copy(.18f)))

        // Top-left: status badge.
        Row(Modifier.align(Alignment.TopStart).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Order matters: archived wins over any status, and "error" is checked before the
            // not-done case. Any other unfinished status is shown capitalised, e.g. "rendering"
            // becomes "Rendering"; an empty status shows "Making".
            val (label, col) = when {
                orphan -> "Posted · video deleted" to Color(0xFF5B6070)
                status == "error" -> "Failed" to Bad
                status != "done" -> (status.replaceFirstChar { it.uppercase() }).ifEmpty { "Making" } to Warn
                posted > 0 -> "Posted ×$posted" to Good
                else -> "Ready" to Violet
            }
            Text(label, Modifier.clip(RoundedCornerShape(8.dp)).background(col).padding(8.dp, 3.dp), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        // Selection checkbox, shown once anything is selected.
        if (selecting) Box(Modifier.align(Alignment.TopEnd).padding(8.dp).size(24.dp).clip(CircleShape).background(if (selected) Pink else Color.Black.copy(.4f)).border(2.dp, Color.White, CircleShape), contentAlignment = Alignment.Center) {
            if (selected) Icon(Icons.Default.Check, null, Modifier.size(16.dp), tint = Color.White)
        }

        // Bottom: title, duration and source, score bar, and total views.
        Column(Modifier.align(Alignment.BottomStart).padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Title falls back to the hook, then to the clip name.
            Text(c.optString("yt_title").ifEmpty { c.optString("hook") }.ifEmpty { c.optString("name") }, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 3, overflow = TextOverflow.Ellipsis)
            // Duration is truncated, not rounded: 12.9 shows "12 s". Channel falls back to source.
            Text("${c.optDouble("duration", 0.0).toInt()} s · ${c.optString("channel").ifEmpty { c.optString("source") }}", color = Color.White.copy(.75f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)

            // Score bar, clamped to 0–10.
            val score = if (!c.isNull("score") && c.optDouble("score", -1.0) >= 0) c.optDouble("score").coerceIn(0.0, 10.0) else null
            // score is null when the field is missing, JSON null or negative, and then no bar is
            // drawn.
            if (score != null) {
                // Colours: 7.5 and up is Good, 5.0 up to 7.5 is Warn, and below 5.0 is Bad.
                val col = if (score >= 7.5) Good else if (score >= 5.0) Warn else Bad
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp)).background(Color.White.copy(.25f))) {
                        // Fill is score over 10. For example, 6.5 fills 65% of the track.
                        Box(Modifier.fillMaxHeight().fillMaxWidth((score / 10).toFloat()).clip(RoundedCornerShape(3.dp)).background(col))
                    }
                    // Whole scores print without a decimal: 7.0 shows "7/10" and 6.8 shows
                    // "6.8/10".
                    Text(if (score % 1 == 0.0) "${score.toInt()}/10" else "%.1f/10".format(score), Modifier.padding(start = 6.dp), color = Color.White, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                }
            }

            val views = totalViews(c)
            // The views row is hidden when total views are 0.
            if (views > 0) Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Visibility, null, Modifier.size(13.dp), tint = Color.White.copy(.85f))
                Text(" ${compact(views)} views", color = Color.White.copy(.9f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
