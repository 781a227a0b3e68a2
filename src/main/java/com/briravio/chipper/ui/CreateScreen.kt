/*
 * Builds the clip-making screen from one JSON state object that CreateScreen polls from
 * /api/state, starting from the cached copy so the sections can draw before the first load
 * finishes. The jobs, vod and watch parts of that object feed both the three collapsible sections
 * and activityRows, which turns whatever is running into rows for the floating ActivityBar. Every
 * start or stop action goes through post, which sends the request, shows a toast and reloads state
 * right away instead of waiting for the next poll. The open section is a single string shared by
 * the section headers and the activity rows, so tapping a row opens the matching section.
 */
package com.briravio.chipper.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.briravio.chipper.AppModel
import com.briravio.chipper.net.objects
import com.briravio.chipper.net.strings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/** Three sections (live streams, video, auto-clip) stack from the top; what is running in
 *  the background floats as a list at the bottom, and a tap on it opens its section. */
@Composable
fun CreateScreen(model: AppModel, initialSection: String? = null, onChannels: () -> Unit = {}) {
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    // Starts from the cached state, which may be null; null keeps the skeleton cards on screen
    // until a load succeeds.
    val state = remember { mutableStateOf(model.cached("/api/state")) }
    var active by remember { mutableStateOf(initialSection) }
    // Polls for as long as the screen is in composition and stops when it leaves. A failed load is
    // swallowed and the last good state stays on screen. The delay runs after each attempt, so the
    // period is the load time plus 2.5 seconds.
    LaunchedEffect(Unit) {
        while (true) { runCatching { state.value = model.load("/api/state") }
            delay(2500) }
    }
    val templates = rememberTemplates(model)
    // A missing jobs array becomes an empty list, so the live section then offers a single free
    // slot.
    val jobs = state.value?.optJSONArray("jobs")?.objects() ?: emptyList()
    val vod = state.value?.optJSONObject("vod")
    val watch = state.value?.optJSONObject("watch")
    // Everything running right now, one row each.
    val activity = activityRows(jobs, vod, watch, state.value?.optInt("queue") ?: 0)
    // The Box lets the activity bar overlay the scrolling column instead of taking space in it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
        .padding(horizontal = 16.dp)
        // Leave room under the last section for the floating activity rows when needed.
        .padding(top = 16.dp, bottom = if (activity.isEmpty()) 16.dp else 140.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Make clips", style = MaterialTheme.typography.titleLarge)
        // This stays null only while there is no cached state and no load has succeeded yet.
        if (state.value == null) {
            repeat(3) { CardSkeleton(2) }
        } else {
            // Each job falls into exactly one of these lists, split by running().
            val live = jobs.filter { it.running() }
            val past = jobs.filter { !it.running() }
            // Kept as an Int that is only ever set to 0 or 1, and saved so it survives recreation.
            var pastOpen by rememberSaveable { mutableIntStateOf(0) }
            // One section open at a time; a second tap on the open one closes it.
            fun toggle(k: String) { active = if (active == k) null else k }
            Section("live", Icons.Default.Sensors, "Live streams",
                if (live.isEmpty()) "Paste a live link to start" else "${live.size} recording",
                active == "live", { toggle("live") }) {
                LiveSectionContent(
                    live = live,
                    past = past,
                    pastOpen = pastOpen,
                    onPastOpenChange = { pastOpen = it },
                    jobs = jobs,
                    templates = templates,
                    scope = scope,
                    model = model,
                    toast = toast,
                    state = state,
                )
            }
            // An empty subtitle is hidden by Section, so a missing vod object shows only the
            // title. While busy, the server's message is shown, with "Working…" when that message
            // is empty.
            val vodMsg = if (vod != null) (if (vod.optString("state") in VOD_BUSY) vod.optString("msg").ifEmpty { "Working…" } else "Paste a video link") else ""
            Section("video", Icons.Default.Movie, "Clip a video", vodMsg, active == "video",
                { toggle("video") }) {
                VideoForm(model, vod, templates) { body ->
                    post(scope, model, toast, state, "/api/vod/start", body, "Started") } }
            // For example, enabled with three channels reads "On · 3 channels"; a missing channels
            // array counts as 0.
            val watchMsg = if (watch != null) (if (watch.optBoolean("enabled")) "On \u00b7 " + (watch.optJSONArray("channels")?.length()?:0) + " channels" else "Off") else ""
            Section("auto", Icons.Default.Visibility, "Auto-clip", watchMsg, active == "auto",
                { toggle("auto") }) { AutoClipScreen(model, true, "toggle", onChannels) }
        }
    }
    // Everything running, floating over the bottom of the screen.
    if (activity.isNotEmpty()) ActivityBar(activity, Modifier.align(Alignment.BottomCenter)) { active = it }
    }
}

/**
 * Returns the launched Job. A failed post only shows the error message, or "Failed" when there is
 * none, and leaves state untouched.
 */
private fun post(scope: CoroutineScope, model: AppModel, toast: Toaster,
                 state: MutableState<JSONObject?>, path: String, body: JSONObject, msg: String): Job =
    scope.launch {
        runCatching { model.api.post(path, body) }
            .onSuccess { toast.show(msg)
                // Reloads at once so the change appears without waiting for the poll. If this
                // reload fails, state keeps its old value and the toast has already been shown.
                runCatching { model.load("/api/state") }.onSuccess { state.value = it } }
            .onFailure { toast.show(it.message ?: "Failed") }
    }

@Composable
private fun Section(key: String, icon: ImageVector, title: String, sub: String,
                    open: Boolean, onToggle: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Animates the chevron between 0° when closed and 180° when open on each toggle.
    val chev by animateFloatAsState(
        if (open) 180f else 0f, label = "chev")
    // animateContentSize lets the card grow and shrink smoothly as the body below appears or
    // disappears.
    Card(Modifier.fillMaxWidth().animateContentSize(), shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Row(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(16.dp, 14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(36.dp).clip(CircleShape)
                .background(pink.copy(alpha = .12f)), contentAlignment = Alignment.Center) {
                Icon(icon, null, Modifier.size(20.dp), tint = pinkDeep)
            }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                // An empty subtitle leaves only the title in the header.
                if (sub.isNotEmpty())
                    Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Icon(Icons.Default.ExpandMore, if (open) "Close $title" else "Open $title",
                Modifier.rotate(chev))
        }
        AnimatedVisibility(open) {
            Column(Modifier.padding(16.dp), content = content)
        }
    }
}

/**
 * States that count as a job still working.
 */
private val RUNNING = setOf("starting","waiting","live","connecting","recording","reconnecting")
/**
 * While vod is in one of these states, the video form hides its inputs and a progress row appears
 * in the activity bar.
 */
private val VOD_BUSY = setOf("downloading","analyzing","picking","rendering","queued","starting")
/**
 * A missing state reads as "idle". Because of the second test, any state outside idle, error,
 * stopped, done and the empty string counts as running, including states not listed in RUNNING.
 */
private fun JSONObject.running() = optString("state","idle") in RUNNING ||
    optString("state","idle") !in setOf("idle","error","stopped","done","")

/** The clip template names the laptop offers: the cached list at once, then the laptop's. */
@Composable
fun rememberTemplates(model: AppModel): List<String> {
    var got by remember { mutableStateOf(model.cached("/api/templates")) }
    // Runs once per composition entry. A failed load keeps the cached list.
    LaunchedEffect(Unit) { runCatching { model.load("/api/templates") }.onSuccess { got = it } }
    // A null response or a missing array yields no templates, which hides every template picker.
    return got?.optJSONArray("templates")?.strings() ?: emptyList()
}

/**
 * The live section: a link field per slot the laptop reports (plus a free one while every slot is
 * busy), the jobs running now, and the earlier ones folded away until pastOpen is set.
 */
@Composable
private fun LiveSectionContent(live: List<JSONObject>, past: List<JSONObject>, pastOpen: Int,
                               onPastOpenChange: (Int) -> Unit, jobs: List<JSONObject>,
                               templates: List<String>, scope: CoroutineScope, model: AppModel,
                               toast: Toaster, state: MutableState<JSONObject?>) {
    // The next slot is one past the highest slot in use, with a missing slot read as 1. For
    // example, slots 1 and 2 give slot 3, and no jobs at all give slot 1.
    val free = JSONObject().put("slot", (jobs.maxOfOrNull { it.optInt("slot", 1) } ?: 0) + 1)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        (if (live.size == jobs.size) jobs + free else jobs).forEach { j ->
            val slot = j.optInt("slot", 1)
            // Keying by slot ties each field's remembered text to its slot rather than to its
            // position in the list.
            key(slot) { StreamField(j, templates) { url, template ->
                post(scope, model, toast, state, "/api/start", JSONObject().put("slot", slot)
                    .put("url", url).put("template", template), "Started") } }
        }
        // Each running job also gets a stop button, which posts only its slot.
        live.forEach { j ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { JobLine(j) }
                FilledIconButton(onClick = { post(scope, model, toast, state, "/api/stop",
                    JSONObject().put("slot", j.optInt("slot", 1)), "Stopped") },
                    modifier = Modifier.size(52.dp)) { Icon(Icons.Default.Stop, "Stop") }
            }
        }
        // Tapping the label flips pastOpen between 0 and 1, and the earlier jobs are listed only
        // while it is above 0.
        if (past.isNotEmpty()) {
            Text(if (pastOpen > 0) "Hide earlier streams" else "Earlier streams (${past.size})",
                Modifier.clickable { onPastOpenChange(if (pastOpen > 0) 0 else 1) },
                color = pinkDeep, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            if (pastOpen > 0) past.forEach { JobLine(it) }
        }
    }
}

/** One job as a line: its name, then its state, the clips made so far and its message. */
@Composable
private fun JobLine(j: JSONObject) {
    Column {
        // A blank name falls back to "Stream" plus the slot, with a missing slot read as 1.
        Text(j.optString("name").ifEmpty { "Stream ${j.optInt("slot", 1)}" },
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Empty parts are dropped before joining. The clips part is never empty, so the line
        // always shows at least the clip count, for example "recording · 3 clips".
        Text(listOf(j.optString("state", "idle"), "${j.optInt("clips")} clips", j.optString("msg"))
            .filter { it.isNotEmpty() }.joinToString(" \u00b7 "),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
}

/** One live job: its link, a start button and, once a link is in, the template picker. */
@Composable
private fun StreamField(stream: JSONObject, templates: List<String>,
                        onChange: (String, String) -> Unit) {
    val slot = stream.optInt("slot", 1)
    // Saved per slot and seeded from the job's last url and template, so a stopped job's field
    // comes back filled in.
    var url by rememberSaveable(slot) { mutableStateOf(stream.optString("url")) }
    var template by rememberSaveable(slot) { mutableStateOf(stream.optString("template")) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (stream.optString("state") == "error")
            Text(stream.optString("msg").ifEmpty { "That stream stopped with an error" },
                color = bad, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(url, { url = it }, modifier = Modifier.weight(1f),
                placeholder = { Text("Paste a live link") },
                shape = RoundedCornerShape(14.dp), singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
            // Start sends the trimmed link. It is enabled only when the link begins with "http".
            FilledIconButton(onClick = { onChange(url.trim(), template) },
                enabled = url.trim().startsWith("http"),
                modifier = Modifier.size(52.dp)) { Icon(Icons.Default.PlayArrow, "Start") }
        }
        // The picker's leading empty option stands for no template.
        if (templates.isNotEmpty() && url.isNotBlank())
            Picker("Template", template, listOf("") + templates, Modifier.fillMaxWidth()) { template = it }
    }
}

@Composable
private fun VideoForm(model: AppModel, vod: JSONObject?, templates: List<String>, onStart: (JSONObject) -> Unit) {
    // A null vod is treated as idle, so the full form shows.
    val s = vod?.optString("state","idle") ?: "idle"
    var url by rememberSaveable { mutableStateOf("") }
    var clips by rememberSaveable { mutableIntStateOf(5) }
    var template by rememberSaveable { mutableStateOf("") }
    var campaign by rememberSaveable { mutableStateOf("") }
    // Not saved, so the campaigns are fetched again each time the form enters composition.
    var campaigns by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    LaunchedEffect(Unit) {
        // A failed request or a missing "mine" array leaves the list empty, which hides the
        // campaign picker.
        campaigns = runCatching { model.api.get("/api/campaigns").optJSONArray("mine")?.objects() ?: emptyList() }.getOrDefault(emptyList())
    }
    if (s in VOD_BUSY) {
        // The progress bar at the bottom carries the detail; the card just names the clip.
        Text(vod?.optString("title")?.ifEmpty { vod.optString("source") } ?: "",
            fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text("Its progress is in the bar at the bottom.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        // Returning early leaves only the title and the note in the card while the video is being
        // worked on.
        return
    }
    if (s == "done")
        // Counts the entries in the made array, or 0 when it is missing.
        Text("Done: ${vod?.optJSONArray("made")?.length()?:0} clips. Find them in Clips.",
            color = good, fontSize = 13.sp)
    if (s == "error") Text(vod?.optString("msg")?:"", color = bad, fontSize = 13.sp)
    OutlinedTextField(url, { url = it }, placeholder = { Text("Stream or YouTube link") },
        singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Clips to make", modifier = Modifier.weight(1f))
        // The minus and plus buttons keep the count between 1 and 20, starting from 5.
        IconButton(onClick = { if (clips>1) clips-=1 }) { Icon(Icons.Default.Remove, "Fewer clips") }
        Text("$clips", style = MaterialTheme.typography.titleMedium)
        IconButton(onClick = { if (clips<20) clips+=1 }) { Icon(Icons.Default.Add, "More clips") }
    }
    if (templates.isNotEmpty()) Picker("Template", template, listOf("")+templates,
        Modifier.fillMaxWidth()) { template = it }
    // A chosen campaign carries its own brief and clip length.
    if (campaigns.isNotEmpty()) {
        // The campaign state holds an id while the picker works with names, so the id is mapped to
        // a name here and back again on selection. When names repeat, the first match wins, and
        // the empty option maps back to an empty id.
        val name = campaigns.firstOrNull { it.optString("id") == campaign }?.optString("name") ?: ""
        Picker("Campaign", name, listOf("") + campaigns.map { it.optString("name") },
            Modifier.fillMaxWidth()) { n ->
                campaign = campaigns.firstOrNull { it.optString("name") == n }?.optString("id") ?: ""
            }
    }
    // With no campaign chosen, brief and length are sent as empty strings.
    Button(onClick = {
        val c = campaigns.firstOrNull { it.optString("id") == campaign }
        onStart(JSONObject().put("url", url.trim()).put("clips", clips).put("template", template)
            .put("brief", c?.optString("brief") ?: "")
            .put("length", c?.optString("length") ?: ""))
    },
        enabled = url.trim().startsWith("http"), modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(14.dp)) { Text("Start clipping") }
}

/**
 * Rows come out in a fixed order: running live jobs, the busy video, the channel being checked,
 * the auto-clip queue, then clips being rendered. The screen hides the bar when the list is empty.
 */
private fun activityRows(jobs: List<JSONObject>, vod: JSONObject?,
                         watch: JSONObject?, offQueue: Int): List<Act> {
    val out = ArrayList<Act>()
    // Uses the same running() test as the live section, so each job the section lists as running
    // also gets a row here.
    jobs.filter { it.running() }.forEach { j ->
        val name = j.optString("name").ifEmpty { "Stream ${j.optInt("slot")}" }
        // The state is capitalized for display, so "recording" with 3 clips reads "Recording · 3
        // clips". Only a job whose state is exactly "live" gets the red dot.
        val state = j.optString("state").let { it.replaceFirstChar { c -> c.uppercase() } }
        out += Act("live", name, "$state \u00b7 ${j.optInt("clips")} clips",
            null, j.optString("state") == "live")
    }
    // The video is the only row given a progress value. pct is read as a percent and clamped, so
    // 42.5 becomes 0.425, and a missing pct becomes 0.
    if (vod != null && vod.optString("state") in VOD_BUSY) {
        val title = vod.optString("title").ifEmpty { "Clipping a video" }
        val sub = vod.optString("msg").ifEmpty { vod.optString("state") }
        out += Act("video", title, sub,
            (vod.optDouble("pct", 0.0) / 100).toFloat().coerceIn(0f, 1f), false)
    }
    // A row appears only while the checking field is a non-empty string.
    watch?.optString("checking")?.takeIf { it.isNotEmpty() }?.let {
        out += Act("auto", "Auto-clip", "Checking ${watch.optString("checking")}\u2026", null, false)
    }
    val waiting = watch?.optJSONArray("queue")?.length() ?: 0
    // The wording follows the count: 1 gives "1 video waiting" and 3 gives "3 videos waiting".
    if (waiting > 0) out += Act("auto", "Auto-clip queue",
        "$waiting video${if (waiting == 1) "" else "s"} waiting", null, false)
    // This row is keyed "live", so tapping it opens the live section. A count of 1 reads "1 clip
    // being rendered".
    if (offQueue > 0) out += Act("live", "Making clips",
        "$offQueue clip${if (offQueue != 1) "s" else ""} being rendered", null, false)
    return out
}

/** The floating list of running work. A tap on a row opens its section; only the first
 *  row shows until the list is expanded. */
@Composable
private fun ActivityBar(rows: List<Act>, modifier: Modifier, onOpen: (String) -> Unit) {
    // Saved so the expanded or collapsed state survives recreation.
    var more by rememberSaveable { mutableStateOf(false) }
    Card(modifier.fillMaxWidth().padding(12.dp, 8.dp).animateContentSize(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 10.dp)) {
        Column(Modifier.padding(14.dp, 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Collapsed, only the first row shows. With rows in activityRows order, that is the
            // first running live job whenever one exists.
            val shown = if (more) rows else rows.take(1)
            shown.forEach { r ->
                Column(Modifier.fillMaxWidth().clickable { onOpen(r.key) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The dot is red for a job that is live, and violet otherwise.
                        Box(Modifier.size(8.dp).clip(CircleShape)
                            .background(if (r.live) bad else violet))
                        Text(r.title, Modifier.weight(1f).padding(horizontal = 8.dp),
                            fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The percent is truncated, so 0.425 shows as 42%.
                        r.pct?.let { Text("${(it * 100).toInt()}%", fontSize = 12.sp,
                            fontWeight = FontWeight.Bold) }
                    }
                    Text(r.sub, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(4.dp))
                    // Rows with a progress value get a determinate bar. Other rows get an
                    // indeterminate bar in the dot's color.
                    if (r.pct != null)
                        LinearProgressIndicator(progress = { r.pct },
                            modifier = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(3.dp)))
                    else
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(3.dp)),
                            color = if (r.live) bad else violet)
                }
            }
            // The toggle appears only when there are hidden rows to reveal. For example, four rows
            // read "3 more running".
            if (rows.size > 1) Text(
                if (more) "Show less" else "${rows.size - 1} more running",
                Modifier.clickable { more = !more }, color = pinkDeep, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold)
        }
    }
}
