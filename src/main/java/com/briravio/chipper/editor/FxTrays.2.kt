package com.briravio.chipper.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briravio.chipper.AppModel
import com.briravio.chipper.net.strings
import com.briravio.chipper.net.rememberUploader
import com.briravio.chipper.ui.LocalToast
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The bottom tray for the active tab: tile rows for vfx, stk, combo and snd; setting rows for loop. */
@Composable
internal fun FxTray(app: AppModel, m: EdModel, playhead: Double, tab: String, playPreview: (Double) -> Unit) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val toast = LocalToast.current
    val config = remember { Effects.load(ctx) }
    val sounds = remember { Sounds(ctx, app) }
    // Stops every sound when the tray leaves composition.
    DisposableEffect(Unit) { onDispose { sounds.stopAll() } }
    var preview = remember { mutableStateOf<Any?>(null) }
    val tune = remember { mutableStateOf<Any?>(null) }
    val sfx = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // Kept sound files: sounds from /api/config, music from /api/music.
    val mine = remember { mutableStateOf<List<String>>(emptyList()) }
    val music = remember { mutableStateOf<List<String>>(emptyList()) }
    val recent = remember { mutableStateOf<List<String>>(emptyList()) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Long sounds go to bg music, short ones to sound effects, by length.
    val audioPick = androidx.compose.runtime.remember {
        { c: android.content.Context, uri: android.net.Uri -> if (com.briravio.chipper.net.audioSeconds(c, uri) > 30.0) "audio" else "fx" }
    }
    // After an upload, reload the kept sound files.
    val onUploaded = remember(scope, app) {
        { path: String ->
            recent.value = recent.value + path
            scope.launch {
                // If config fails to load, mine keeps its current value.
                runCatching { app.load("/api/config") as JSONObject }.getOrNull()?.let { c ->
                    mine.value = c.optJSONArray("sounds")?.strings() ?: emptyList()
                }
                // If the refresh fails, the previous list is kept rather than cleared, unlike the
                // first load, which falls back to empty.
                music.value = runCatching { (app.api.get("/api/music") as JSONObject).optJSONArray("files")?.strings() ?: emptyList() }
                    .getOrDefault(music.value)
            }
            // Returns Unit so the lambda stays (String) -> Unit instead of returning the Job from
            // launch.
            Unit
        }
    }
    // The route sends a clip longer than 30 s to "audio". A clip of exactly 30.0 s goes to "fx".
    val pickAudio = rememberUploader(app, "audio/*", onPicked = onUploaded, route = audioPick)
    // Load the sound effect names and the kept sound files.
    LaunchedEffect(Unit) {
        (app.cached("/api/config") ?: runCatching { app.load("/api/config") as org.json.JSONObject }.getOrNull())?.let { c ->
            sfx.value = c.optJSONObject("sfx")?.let { o -> o.keys().asSequence().map { it to o.optString(it) }.toList() } ?: emptyList()
            mine.value = c.optJSONArray("sounds")?.strings() ?: emptyList()
        }
        music.value = runCatching { (app.api.get("/api/music") as org.json.JSONObject).optJSONArray("files")?.strings() ?: emptyList() }.getOrDefault(emptyList())
    }

    // A new lambda is made whenever playhead or m changes.
    val playhead0 = remember(playhead, m) { { playheadSeconds(playhead, m) } }

    Column(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Any other tab shows only the placed count below.
        when (tab) {
            "vfx" -> TileRow { VfxTileContent(m, toast, sounds, playPreview, playhead0, preview, tune) }
            "stk" -> TileRow { StackTileContent(config, m, toast, sounds, playPreview, playhead0, preview, tune) }
            "combo" -> TileRow { ComboTileContent(config, m, toast, sounds, playPreview, playhead0, preview, tune) }
            "snd" -> {
                val curMusic = m.scene.optJSONObject("music")?.optString("file") ?: ""
                TileRow { SoundsTileContent(pickAudio, music, recent, curMusic, m, toast, sounds, preview, tune, mine, playhead0, sfx) }
                // Bg music loudness.
                m.scene.optJSONObject("music")?.takeIf { it.optString("file").isNotEmpty() }?.let { bgm ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Music volume", Modifier.width(100.dp), fontSize = 13.sp)
                        // Each drag step edits bgm in place and bumps m.rev to redraw. The change
                        // is committed only once the drag ends. Volume defaults to 0.15 when
                        // unset.
                        Slider(bgm.optDouble("vol", 0.15).toFloat(), { bgm.put("vol", it.toDouble()); m.rev++ }, Modifier.weight(1f),
                            valueRange = 0f..1f, onValueChangeFinished = { m.commit() })
                    }
                }
                Text(
                    "Long sounds (over 30 s) go to your music, short ones to sound effects. " +
                        "They're kept on your PC in uploads\\audio and uploads\\fx.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }
            "loop" -> {
                // Loop switch; the rise slider needs background music.
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Loop the ending smoothly", Modifier.weight(1f))
                        // A toggle has no drag, so it commits right away.
                        Switch(m.scene.optBoolean("loop"), { v -> m.scene.put("loop", v); m.commit() })
                    }
                    m.scene.optJSONObject("music")?.takeIf { it.optString("file").isNotEmpty() }?.let { bgm ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Rise at end ${bgm.optDouble("rise", 4.0).toInt()} s", Modifier.width(120.dp), fontSize = 13.sp)
                            // Rise snaps to whole seconds, so 3.6 is stored as 4.0. It ranges from
                            // 0 to 10 and defaults to 4.
                            Slider(bgm.optDouble("rise", 4.0).toFloat(), { bgm.put("rise", Math.round(it).toDouble()); m.rev++ },
                                Modifier.weight(1f), valueRange = 0f..10f, onValueChangeFinished = { m.commit() })
                        }
                    } ?: Text("Rise at the end needs background music. Pick it under Sounds.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
            }
        }
        // Count of effects/sounds already on this clip.
        val placed = (m.scene.optJSONArray("fx")?.length() ?: 0) + (m.scene.optJSONArray("sfx")?.length() ?: 0)
        if (placed > 0) {
            Text("$placed sounds and effects on this clip. They play from where the playhead was.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
    }
    // Silence whatever's previewing when the tray changes or closes.
    DisposableEffect(tab) {
        // Runs on every tab change as well as on close, so a preview started under one tab never
        // keeps playing under another.
        onDispose {
            sounds.stopAll()
            preview.value?.let { stopPreview(it); preview.value = null }
            // Flushes the tune change into m before dropping it.
            tune.value?.let { flushTune(it, m); tune.value = null }
        }
    }
    // Second flush for when the tray leaves entirely. Each flush nulls tune afterwards, so
    // whichever disposer runs later finds nothing left to flush.
    DisposableEffect(Unit) {
        onDispose { tune.value?.let { flushTune(it, m); tune.value = null } }
    }
}
