/*
 * Shows the PC's uploaded files as collapsible groups of thumbnail tiles, and lets the user select
 * files to delete, remove duplicates or upload new files. The listing JSON in data starts from a
 * cached copy, is reloaded once on entry and after each upload, and is replaced by the response of
 * every successful delete or dedupe post. The selection is kept in picked as (group key, file
 * name) pairs. Tile taps, the select helpers, the delete dialog and the action buttons all read or
 * change it. Both server actions go through send, whose busy flag disables the buttons until the
 * post finishes.
 */
package com.briravio.chipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.briravio.chipper.AppModel
import com.briravio.chipper.net.objects
import com.briravio.chipper.net.rememberUploader
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Upload groups (key to label), in display order.
private val GROUPS = linkedMapOf(
    "images" to "Images",
    "audio" to "Music",
    "fx" to "Sound effects",
    "other" to "Other files",
    "older" to "Older editor files",
)
/**
 * Matched against the end of a file name, ignoring case, to decide whether a tile loads a picture
 * thumbnail.
 */
private val IMG = Regex("\\.(png|jpe?g|webp|gif)$", RegexOption.IGNORE_CASE)
/**
 * Used only for files that are not pictures, to choose a music icon over a generic document icon.
 */
private val SND = Regex("\\.(mp3|wav|ogg|m4a)$", RegexOption.IGNORE_CASE)

/**
 * Decimal units. For example, 2_500_000 gives "2.5 MB", and 15_600 gives "15 KB" because the KB
 * branch uses integer division; anything under 1000 bytes shows as "0 KB".
 */
private fun size(b: Long) =
    if (b >= 1_000_000) "%.1f MB".format(b / 1_000_000.0) else "${b / 1000} KB"

/** The uploaded-files manager: browse uploaded files by group, select some,
 *  and delete them or remove duplicates. */
@Composable
fun FilesCard(model: AppModel) {
    // The Android context is needed to build the Coil image requests for thumbnails.
    val ctx = LocalContext.current
    val toaster = LocalToast.current
    // The scope outlives individual recompositions, so posts and the reload after an upload keep
    // running after the click handler returns.
    val scope = rememberCoroutineScope()
    // Starts from the model's cached listing, so the groups can draw at once; while it is null the
    // card shows a skeleton.
    var data by remember { mutableStateOf<JSONObject?>(model.cached("/api/uploads")) }
    // Only one group is expanded at a time; null means all are collapsed. Images start open.
    var open by remember { mutableStateOf<String?>("images") }   // expanded group
    // Keyed by group as well as name, so the same file name in two groups counts as two separate
    // selections.
    val picked = remember { mutableStateListOf<Pair<String, String>>() } // (kind, file)
    var busy by remember { mutableStateOf(false) }
    // True while the delete confirmation dialog is showing.
    var ask by remember { mutableStateOf(false) }

    // A failed load is swallowed by runCatching, so the previous data stays on screen and no
    // message is shown.
    suspend fun reload() = runCatching { model.load("/api/uploads") }.onSuccess { data = it }
    // Unit as the key runs the reload once when the card enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // Any post that succeeds replaces the whole listing with its response before done runs, so the
    // screen shows whatever the server returned.
    fun send(path: String, body: JSONObject, done: (JSONObject) -> Unit) {
        // busy is set before the coroutine starts, so the buttons disable in the same frame as the
        // click.
        busy = true
        scope.launch {
            runCatching { model.api.post(path, body) }
                .onSuccess { data = it; done(it) }
                .onFailure { toaster.show(it.message ?: "Couldn't do that") }
            // Runs after either outcome, so a failure re-enables the buttons as well.
            busy = false
        }
    }

    // The upload picker accepts any file type; when it finishes, the listing is reloaded so new
    // files appear.
    val pickFiles = rememberUploader(model, "*/*", onDone = { scope.launch { reload() } })

    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Uploaded files", style = MaterialTheme.typography.titleMedium)
            Text("Pictures, music, sounds and other files uploaded from the phone or the laptop. " +
                "They're kept on the PC in the uploads folder. Tap files to select them.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            // optInt gives 0 when the field is missing, and the null data case also falls back to
            // 0, so the warning is hidden until a count above zero arrives.
            val dupes = data?.optInt("dupes") ?: 0
            if (dupes > 0) {
                Text("$dupes duplicate${if (dupes > 1) "s" else ""} found (marked \u201ccopy\u201d).",
                    color = pinkDeep, fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall)
            }

            val folders = data?.optJSONObject("folders")
            // folders is null both before any listing has loaded and when the listing has no
            // folders object.
            if (folders == null) CardSkeleton(3) else {
                GROUPS.forEach { (key, label) ->
                    val items = folders.optJSONArray(key)?.objects().orEmpty()
                    // Only the older group is hidden when empty; every other group still draws its
                    // header and shows "Nothing here yet." when opened.
                    if (key == "older" && items.isEmpty()) return@forEach
                    // Group header (tap to expand)
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                        .clickable { open = if (open == key) null else key }
                        .padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Older editor files use the picture icon because their entries are served
                        // as assets.
                        val ic = when (key) {
                            "images", "older" -> Icons.Default.Image
                            "audio" -> Icons.Default.MusicNote
                            "fx" -> Icons.Default.GraphicEq
                            else -> Icons.Default.Description
                        }
                        Icon(ic, null, Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(label, Modifier.padding(start = 10.dp).weight(1f),
                            fontWeight = FontWeight.SemiBold)
                        // Missing size fields count as 0 in the header total.
                        val total = items.sumOf { it.optLong("size") }
                        Text("${items.size} · ${size(total)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                        Icon(if (open == key) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                            null, Modifier.padding(start = 4.dp))
                    }
                    if (open == key) {
                        if (items.isEmpty()) Text("Nothing here yet.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                        // Select-all helpers for this group
                        if (items.isNotEmpty()) {
                            // Checked against the whole group list, not just the first 120 tiles
                            // drawn. A group therefore only counts as fully selected when hidden
                            // files are picked too.
                            val allSel = items.all { (key to it.optString("file")) in picked }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top) {
                                // Deselecting removes every pair with this group key. Selecting
                                // adds only the missing pairs, so picked never holds duplicates,
                                // and files beyond the first 120 are picked as well.
                                TextButton(onClick = {
                                    if (allSel) picked.removeAll { it.first == key }
                                    else items.forEach { val p = key to it.optString("file"); if (p !in picked) picked.add(p) }
                                }) { SelectAllLabel(allSel) }
                                // Shown only when the group has a flagged copy. It only adds to
                                // the selection and never deselects.
                                if (items.any { it.optBoolean("dupe") }) {
                                    TextButton(onClick = {
                                        items.filter { it.optBoolean("dupe") }.forEach {
                                            // The same membership check as select-all keeps a file
                                            // from being added twice.
                                            val p = key to it.optString("file"); if (p !in picked) picked.add(p) }
                                    }) { SelectDupesLabel() }
                                }
                            }
                        }
                        // Thumbnail grid, 4 per row
                        items.take(120).chunked(4).forEach { chunk ->
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top) {
                                chunk.forEach { f ->
                                    val fname = f.optString("file")
                                    val sel = (key to fname) in picked
                                    // A border of 0.dp when unselected keeps the tile the same
                                    // size either way. A long press only selects and never
                                    // deselects, while a plain tap toggles.
                                    Column(Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                                        .background(MaterialTheme.colorScheme.surfaceVariant)
                                        .border(if (sel) 2.5.dp else 0.dp,
                                            if (sel) pink else Color.Transparent, RoundedCornerShape(10.dp))
                                        .combinedClickable(
                                            onLongClick = {
                                                if (sel) { /* keep */ } else picked.add(key to fname) },
                                            onClick = {
                                                if (sel) picked.remove(key to fname) else picked.add(key to fname) })) {
                                        Box(Modifier.fillMaxWidth().aspectRatio(1f)) {
                                            if (IMG.containsMatchIn(fname)) {
                                                // Older files are fetched from the asset path; the
                                                // others come from their group's uploads folder. In
                                                // both cases the name goes through enc.
                                                val src = if (key == "older")
                                                    "/assets/${enc(fname)}" else "/uploads/$key/${enc(fname)}"
                                                AsyncImage(
                                                    model = ImageRequest.Builder(ctx)
                                                        .data(model.api.url(src))
                                                        .addHeader("Cookie", model.api.cookieHeader())
                                                        .crossfade(true).build(),
                                                    contentDescription = fname,
                                                    contentScale = ContentScale.Crop,
                                                    modifier = Modifier.fillMaxSize())
                                            } else {
                                                // Non-picture tiles show a music note for audio
                                                // extensions, and a document icon for everything
                                                // else.
                                                Icon(
                                                    if (SND.containsMatchIn(fname)) Icons.Default.MusicNote
                                                    else Icons.Default.Description, null,
                                                    Modifier.align(Alignment.Center).size(28.dp),
                                                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
                                            }
                                            // Draws the "copy" badge in the top-right corner,
                                            // matching the duplicate notice above the groups.
                                            if (f.optBoolean("dupe")) {
                                                Text("copy", Modifier.align(Alignment.TopEnd).padding(4.dp)
                                                    .clip(RoundedCornerShape(5.dp)).background(pink)
                                                    .padding(horizontal = 4.dp, vertical = 1.dp),
                                                    color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                                            }
                                            // The check mark in the top-left corner repeats the
                                            // pink border, so the selection stays visible on busy
                                            // thumbnails.
                                            if (sel) {
                                                Icon(Icons.Default.CheckCircle, null,
                                                    Modifier.align(Alignment.TopStart).padding(4.dp)
                                                        .size(20.dp).clip(RoundedCornerShape(50))
                                                        .background(Color.White), tint = pink)
                                            }
                                        }
                                        // Names are cut to one line with an ellipsis, so every
                                        // tile in a row keeps the same height.
                                        Text(fname, Modifier.padding(horizontal = 5.dp, vertical = 3.dp),
                                            fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        Text(size(f.optLong("size")),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            fontSize = 9.sp, modifier = Modifier.padding(start = 5.dp, bottom = 4.dp))
                                    }
                                }
                                // Pads a short last row with empty weighted spacers. For example,
                                // 10 files give rows of 4, 4 and 2, and the last row gets 2
                                // spacers, so its tiles keep a quarter width instead of
                                // stretching.
                                repeat(4 - chunk.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                        // Only the first 120 entries are drawn, and the message calls them the
                        // newest, which relies on the order of the server's list.
                        if (items.size > 120) Text("Showing the newest 120. Open the uploads folder on the PC for the rest.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    HorizontalDivider()
                }
            }

            // Visible for as long as a delete or dedupe post is running.
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The button only opens the confirmation dialog; the actual delete happens in the
                // dialog's confirm handler.
                Button(onClick = { ask = true },
                    enabled = picked.isNotEmpty() && !busy,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = bad)) {
                    DeleteButtonContent(picked)
                }
                // Dedupe needs no selection and works on the whole uploads folder, so it sends an
                // empty body.
                OutlinedButton(onClick = {
                    send("/api/uploads/dedupe", JSONObject()) { r ->
                        picked.clear()
                        val n = r.optInt("removed")
                        // For example, removed = 1 shows "Removed 1 duplicate", 3 shows "Removed 3
                        // duplicates", and 0 or a missing field shows "No duplicates found".
                        toaster.show(if (n > 0) "Removed $n duplicate${if (n > 1) "s" else ""}" else "No duplicates found")
                    } },
                    enabled = !busy, modifier = Modifier.weight(1f)) { DedupeLabel() }
            }
            OutlinedButton(onClick = pickFiles, modifier = Modifier.fillMaxWidth()) { UploadLabel() }
        }
    }

    // Each picked pair becomes a {kind, file} object. The count is captured before send, because
    // the success callback clears picked before the toast reads it. On failure the selection
    // stays, so the user can try again.
    if (ask) {
        AlertDialog(onDismissRequest = { ask = false },
            title = { Text("Delete ${picked.size} file${if (picked.size > 1) "s" else ""}?") },
            text = { DeleteDialogText() },
            confirmButton = { TextButton(onClick = {
                ask = false
                val files = JSONArray(picked.map { JSONObject().put("kind", it.first).put("file", it.second) })
                val n = picked.size
                send("/api/uploads/delete", JSONObject().put("files", files)) {
                    // The toast uses the count captured before the post, because picked is empty
                    // by this point.
                    picked.clear(); toaster.show("Deleted $n file${if (n > 1) "s" else ""}")
                }
            }) { ConfirmDeleteLabel() } },
            dismissButton = { TextButton(onClick = { ask = false }) { CancelLabel() } })
    }
}

/**
 * Declared on RowScope so it can be used directly in the content lambda of a TextButton.
 */
@Composable
fun RowScope.SelectDupesLabel() = Text("Select duplicates", fontSize = 12.sp)

/**
 * Content of the outlined button that posts the dedupe request.
 */
@Composable
fun RowScope.DedupeLabel() = Text("Remove duplicates")

/**
 * Icon, a 4.dp gap, then text, laid out in the row that OutlinedButton provides.
 */
@Composable
fun RowScope.UploadLabel() {
    Icon(Icons.Default.Upload, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text("Upload from phone")
}

/**
 * Colored with bad, like the delete button, to mark the action as destructive.
 */
@Composable
fun RowScope.ConfirmDeleteLabel() = Text("Delete", color = bad, fontWeight = FontWeight.SemiBold)

/**
 * Closes the delete dialog without changing the selection.
 */
@Composable
fun RowScope.CancelLabel() = Text("Cancel")

/**
 * Not a RowScope extension, because it fills the dialog's text slot rather than a button.
 */
@Composable
fun DeleteDialogText() = Text("They are removed from the PC's uploads folder. This can't be undone.")
