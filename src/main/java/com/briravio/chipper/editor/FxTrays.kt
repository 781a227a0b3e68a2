/*
 * Builds the editor's bottom trays for effects, stickers, combos, sounds, looping and third-party
 * overlays, and the helpers that write those choices into the scene JSON held by EdModel. FxTray
 * owns the state holders (`preview`, `before`, and the sound and music lists) and hands them to
 * the tile builders for the active tab. A live preview stores a scene snapshot in `before`,
 * changes the scene in place and bumps `m.rev`. Keeping the change clears the snapshot and calls
 * `commit()`, while switching tabs or leaving the tray restores it. Uploads append to `recent` and
 * then re-read the sound and music lists from the server.
 */
package com.briravio.chipper.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briravio.chipper.ui.enc
import com.briravio.chipper.ui.pink
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.briravio.chipper.AppModel
import com.briravio.chipper.net.strings
import com.briravio.chipper.net.rememberUploader
import com.briravio.chipper.ui.LocalToast
import kotlinx.coroutines.launch
import org.json.JSONObject
import androidx.compose.runtime.MutableState
import com.briravio.chipper.ui.Toaster
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import kotlin.math.max
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.briravio.chipper.net.objects
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.briravio.chipper.net.audioSeconds

// Maps a sound name to its path: "file:" names point into /sounds/, others to /sfx/<name>.wav.
fun sfxPath(name: String): String =
    if (name.startsWith("file:")) "/sounds/" + name.removePrefix("file:").enc()
    else "/sfx/" + name.enc() + ".wav"

/**
 * Gives each tile row its own scroll state, so a row keeps its horizontal position across
 * recompositions.
 */
@Composable
internal fun TileRow(content: @Composable RowScope.() -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        content()
    }
}

/**
 * Draws a 76 dp tile. A selected tile gets a 12% pink tint, and an empty or selected tile gets a
 * pink border. For example, empty=true and selected=false gives the plain surfaceVariant fill, a
 * pink border and the bottom banner.
 */
@Composable
fun Tile(top: String, label: String, empty: Boolean, selected: Boolean = false, onClick: () -> Unit) {
    Box(
        Modifier.size(76.dp).clip(RoundedCornerShape(12.dp))
            .background(if (selected) pink.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surfaceVariant)
            .border(2.dp, if (empty || selected) pink else Color.Transparent, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick), contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(top, fontSize = 22.sp)
            // The label wraps to at most two lines, with 3 dp side padding so the text clears the
            // rounded corners.
            Text(label, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 12.sp,
                maxLines = 2, modifier = Modifier.padding(horizontal = 3.dp))
        }
        // Box stacks its children, so this banner is drawn over the bottom edge of the tile rather
        // than pushing the column up.
        if (empty) Text("Tap to add", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center, modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .background(pink).padding(vertical = 1.dp))
    }
}

/** The bottom tray for the active tab: tile rows for vfx, stk, combo and snd; setting rows for loop. */
@Composable
internal fun FxTray(app: AppModel, m: EdModel, playhead: Double, tab: String, playPreview: (Double) -> Unit) {
    val ctx = LocalContext.current
    val toast = LocalToast.current
    // Loaded once per FxTray composition and reused by the sticker and combo rows.
    val config = remember { Effects.load(ctx) }
    val sounds = remember { Sounds(ctx, app) }
    // Stops any playing sound when FxTray leaves composition, whichever tab is open.
    DisposableEffect(Unit) { onDispose { sounds.stop() } }
    // Ends the armed tile's preview sound.
    fun stopPreview(armed: String) = sounds.stop()
    // Name of the tile whose sound is previewing, or null. The tab disposer stops playback and
    // clears it.
    var preview = remember { mutableStateOf<String?>(null) }
    // Scene snapshot taken before a live preview. While it is non-null, the scene holds a change
    // the user hasn't kept.
    val before = remember { mutableStateOf<String?>(null) }
    // Key and value pairs from the config's "sfx" object, in the order its keys() iterates.
    val sfx = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // Kept sound files: sounds from /api/config, music from /api/music.
    val mine = remember { mutableStateOf<List<String>>(emptyList()) }
    val music = remember { mutableStateOf<List<String>>(emptyList()) }
    // Paths appended by onUploaded in upload order. The same path uploaded twice appears twice.
    val recent = remember { mutableStateOf<List<String>>(emptyList()) }
    // Coroutines launched here are cancelled when FxTray leaves composition, so a pending list
    // reload is dropped.
    val scope = rememberCoroutineScope()
    // Long sounds go to bg music, short ones to sound effects, by length.
    val audioPick = remember {
        { c: Context, uri: Uri -> if (audioSeconds(c, uri) > 30.0) "audio" else "fx" }
    }
    // After an upload, reload the kept sound files.
    val onUploaded = remember(scope, app) {
        { path: String ->
            recent.value = recent.value + path
            scope.launch {
                // If the config load throws, `mine` keeps its old value. If the config loads
                // without a "sounds" array, `mine` becomes empty.
                runCatching { app.load("/api/config") }.getOrNull()?.let { c ->
                    mine.value = c.optJSONArray("sounds")?.strings() ?: emptyList()
                }
                // On a failed request the old music list is kept. The first load at the
                // LaunchedEffect instead falls back to an empty list.
                music.value = runCatching { app.api.get("/api/music").optJSONArray("files")?.strings() ?: emptyList() }
                    .getOrDefault(music.value)
            }
            // Makes the lambda's type (String) -> Unit instead of returning the Job that launch
            // gives back.
            Unit
        }
    }
    val pickAudio = rememberUploader(app, "audio/*", onPicked = onUploaded, route = audioPick)
    // Load the sound effect names and the kept sound files.
    LaunchedEffect(Unit) {
        (app.cached("/api/config") ?: runCatching { app.load("/api/config") }.getOrNull())?.let { c ->
            sfx.value = c.optJSONObject("sfx")?.let { o -> o.keys().asSequence().map { it to o.optString(it) }.toList() } ?: emptyList()
            // The cached config is used first and the network only when nothing is cached. If both
            // yield nothing, sfx and mine stay empty.
            mine.value = c.optJSONArray("sounds")?.strings() ?: emptyList()
        }
        music.value = runCatching { app.api.get("/api/music").optJSONArray("files")?.strings() ?: emptyList() }.getOrDefault(emptyList())
    }

    // Offset of the playhead from m.start, clamped at zero. Playhead 7.5 with start 5.0 gives 2.5,
    // and playhead 3.2 gives 0.0. It is rebuilt only when playhead or m changes.
    val at = remember(playhead, m) { { clampedOffset(playhead, m) } }

    Column(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // This `when` has no else branch, so an unknown tab shows only the placed-count line
        // below.
        when (tab) {
            "vfx" -> TileRow { FxTrayFxTiles(m, toast, sounds, playPreview, at, preview, before)() }
            "stk" -> TileRow { FxTrayStickerTiles(config, m, toast, sounds, playPreview, at, preview, before)() }
            "combo" -> TileRow { FxTrayComboTiles(config, m, toast, sounds, playPreview, at, preview, before)() }
            "snd" -> {
                // Empty when the scene has no music object or its file is missing.
                val curMusic = m.scene.optJSONObject("music")?.optString("file") ?: ""
                TileRow { FxTrayContent(pickAudio, music, recent, curMusic, m, toast, sounds, preview, before, mine, at, sfx).Content() }
                // Bg music loudness.
                m.scene.optJSONObject("music")?.takeIf { it.optString("file").isNotEmpty() }?.let { bgm ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Music volume", Modifier.width(100.dp), fontSize = 13.sp)
                        // Each drag step writes "vol" into the scene JSON and bumps m.rev.
                        // m.commit() runs once when the drag is released. A missing "vol" reads as
                        // 0.15.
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
                        // Writes "loop" and commits at once. A switch has no drag, so there is no
                        // separate release step.
                        Switch(m.scene.optBoolean("loop"), { v -> m.scene.put("loop", v); m.commit() })
                    }
                    m.scene.optJSONObject("music")?.takeIf { it.optString("file").isNotEmpty() }?.let { bgm ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The label truncates with toInt, while the slider below stores
                            // rounded whole seconds. A drag to 3.6 stores 4.0, within 0 to 10, and
                            // the default is 4.0.
                            Text("Rise at end ${bgm.optDouble("rise", 4.0).toInt()} s", Modifier.width(120.dp), fontSize = 13.sp)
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
        // Counts the fx and sfx entries together. Two fx and one sfx print "3 sounds and effects".
        if (placed > 0) {
            Text("$placed sounds and effects on this clip. They play from where the playhead was.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
    }
    // Silence whatever's previewing when the tray changes or closes.
    DisposableEffect(tab) {
        // Also runs when `tab` changes. It stops audio, clears `preview` and restores `before`
        // before the new tab's content is used.
        onDispose {
            sounds.stop()
            // stopPreview ignores its argument and stops all playback through `sounds`.
            preview.value?.let { stopPreview(it); preview.value = null }
            // Reverts the unkept preview in m before dropping the snapshot.
            before.value?.let { revertPreview(it, m); before.value = null }
        }
    }
    // Second revert for when the tray leaves entirely. Each revert nulls before afterwards, so
    // whichever disposer runs later finds nothing left to revert.
    DisposableEffect(Unit) {
        onDispose { before.value?.let { revertPreview(it, m); before.value = null } }
    }
}

// FX tray helpers in the editor: reading the tray's state holders, reloading the sound lists from the
// server, arming and previewing sounds, and adding fx, sfx, sticker and combo entries to the scene JSON.
fun setArmedSound(state: MutableState<String?>, s: String?) { state.value = s }
private fun setPendingSnapshot(state: MutableState<String?>, s: String?) { state.value = s }
private fun setSoundNames(state: MutableState<List<String>>, list: List<String>) { state.value = list }
private fun setFileNames(state: MutableState<List<String>>, list: List<String>) { state.value = list }
private fun setUploadedNames(state: MutableState<List<String>>, list: List<String>) { state.value = list }

fun armedSound(state: MutableState<String?>): String? = state.value

/** Snapshot taken before a live preview; restored when the preview is undone. */
private fun pendingSnapshot(state: MutableState<String?>): String? = state.value

fun pairs(state: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = state.value

fun soundNames(state: MutableState<List<String>>): List<String> = state.value

fun fileNames(state: MutableState<List<String>>): List<String> = state.value

fun uploadedNames(state: MutableState<List<String>>): List<String> = state.value

/**
 * Reads the config and the music list independently, so a failed config load doesn't prevent the
 * music request.
 */
suspend fun reloadSounds(model: AppModel, snd: MutableState<List<String>>, fls: MutableState<List<String>>) {
    val cfg =
        try {
            model.load("/api/config")
        } catch (e: Throwable) {
            null
        }
    // A config that fails to load leaves `snd` untouched.
    if (cfg != null) {
        val arr = cfg.optJSONArray("sounds")
        val names = if (arr != null) arr.strings() else null
        // A config without a "sounds" array also keeps the current list.
        setSoundNames(snd, names ?: soundNames(snd))
    }

    val files =
        try {
            val dir = model.api.get("/api/music")
            val arr = dir.optJSONArray("files")
            val strings = arr?.strings()
            // Unlike the config branch, a response without a "files" array clears the music list.
            if (arr == null) emptyList<String>() else strings ?: emptyList<String>()
        } catch (e: Throwable) {
            // A thrown request becomes null, which keeps the existing file list below.
            null
        }
    // Keeps the existing file list when files is null.
    setFileNames(fls, files ?: fileNames(fls))
}

/** Upload finished: put the new files first in the uploaded list, then reload both sound lists. */
internal fun uploadDone(scope: CoroutineScope, uploaded: MutableState<List<String>>, app: AppModel, snd: MutableState<List<String>>, fls: MutableState<List<String>>, done: List<JSONObject>) {
    // optString returns "" for an entry with no "file", so such an entry adds an empty name.
    val added = done.map { it.optString("file") }
    // New names go in front, in `done` order. Uploaded [a] and done [b, c] give [b, c, a].
    setUploadedNames(uploaded, added + uploadedNames(uploaded))
    // The reload runs asynchronously, so the uploaded names change before the sound lists do.
    scope.launch {
        reloadSounds(app, snd, fls)
    }
}

/** Revert any in-progress preview (disarm without keeping). */
fun undoPreview(snap: MutableState<String?>, model: EdModel) {
    // Restores only when a snapshot exists. The snapshot is then cleared either way, so a second
    // call does nothing.
    pendingSnapshot(snap)?.let { model.restoreSnap(it) }
    setPendingSnapshot(snap, null)
}

/** Puts back the scene as it was before an unkept preview ([snapshot] is the tray's before). */
fun revertPreview(snapshot: String, m: EdModel) = m.restoreSnap(snapshot)

/** Arm/disarm a sound: tap the armed one again to keep it at the playhead, tap another to switch. */
fun arm(model: EdModel, toaster: Toaster, sounds: Sounds, armed: MutableState<String?>, snap: MutableState<String?>, name: String, begin: () -> Unit, keep: () -> Unit) {
    // A name that differs from the armed one, including when nothing is armed, takes the else
    // branch.
    if (armedSound(armed) == name) {
        // same sound tapped again → keep at playhead, disarm
        if (pendingSnapshot(snap) != null) setPendingSnapshot(snap, null) else keep()
        // If a snapshot was pending, the preview already changed the scene, so dropping the
        // snapshot keeps that change. Otherwise keep() inserts the item. Either way the result is
        // committed.
        model.commit()
        toaster.show("Added at the playhead")
        setArmedSound(armed, null)
        // Stops every sound playing through `sounds`, not only the armed one.
        sounds.stop()
    } else {
        // switching sounds: drop the previous preview, arm the new one
        undoPreview(snap, model)
        setArmedSound(armed, name)
        // Runs after the snapshot is cleared, so any snapshot begin takes starts from the restored
        // scene.
        begin()
    }
}

/**
 * Creates and stores the "sfx" array on first use. The array returned is the one held by the
 * scene, so puts into it change the scene.
 */
private fun EdModel.sfxArr(): JSONArray {
    var a = scene.optJSONArray("sfx")
    if (a == null) {
        a = JSONArray()
        scene.put("sfx", a)
    }
    return a
}

/**
 * Same lazy creation for "fx". Callers always append into the scene's own array.
 */
private fun EdModel.fxArr(): JSONArray {
    var a = scene.optJSONArray("fx")
    if (a == null) {
        a = JSONArray()
        scene.put("fx", a)
    }
    return a
}

// Offset of `t` from the model's start, never negative.
private fun clampedOffset(t: Double, model: EdModel): Double {
    // Start 5.0 with t 3.0 gives 0.0, and t 6.25 gives 1.25.
    return max(0.0, t - model.start)
}

/** Add an overlay effect at time `t`; returns the scene's fx array. */
internal fun EdModel.addFx(type: String, t: Double, dur: Double, amt: Double = .7, color: String = "#ffffff"): JSONArray {
    // Start is rounded to hundredths: t 2.345 becomes round(234.5) = 235, then 2.35. The put call
    // returns the same array, so the scene's fx array is returned.
    return fxArr().put(JSONObject().put("id", newId()).put("type", type).put("start", Math.round(t * 100) / 100.0).put("dur", dur).put("amt", amt).put("color", color))
}

/** Add an effect sound at time `t`; returns the scene's sfx array. */
fun EdModel.addSfx(sound: String, t: Double): JSONArray {
    // Volume is fixed at 0.9 and start is rounded to hundredths, so t 1.004 becomes 1.0.
    return sfxArr().put(JSONObject().put("id", newId()).put("sound", sound).put("start", Math.round(t * 100) / 100.0).put("vol", .9))
}

/** Clone a built-in sticker preset as an overlay layer at time `t`. */
internal fun addSticker(sh: JSONObject, model: EdModel, key: String, t: Double, dur: Double? = null, pos: JSONArray? = null): JSONObject {
    // getJSONObject throws a JSONException when "stickers" or the key is absent, so an unknown key
    // aborts the add.
    val s = sh.getJSONObject("stickers").getJSONObject(key)
    // prims is copied through toString and reparsing, so editing the layer leaves the preset
    // unchanged. Start rounds to tenths, unlike the hundredths used for fx and sfx. pos overrides
    // the preset x/y, and a null dur falls back to the preset's dur.
    val o = JSONObject().put("kind", "third").put("id", model.newId()).put("name", "Sticker").put("title", s.optString("label")).put("template", "sticker").put("platform", "").put("sub", "").put("accent", "#ffffff").put("prims", JSONArray(s.getJSONArray("prims").toString())).put("x", pos?.optDouble(0) ?: s.optDouble("x")).put("y", pos?.optDouble(1) ?: s.optDouble("y")).put("scale", 1).put("start", Math.round(t * 10) / 10.0).put("dur", dur ?: s.optDouble("dur")).put("anim", "fade")
    model.layers().put(o)
    return o
}

/** Expand a combo into fx, sfx, sticker and text items at the time `now` returns. */
fun addCombo(now: () -> Double, model: EdModel, sh: JSONObject, combo: JSONObject) {
    // now() is read once, so every item in the combo shares the same base time.
    val t = now()
    // Each row is [type, offset, dur, amt?, color?]. ["flash", 0.5, 0.3] at t 2.0 becomes
    // addFx("flash", 2.5, 0.3, 0.7, "#ffffff").
    combo.optJSONArray("fx")?.let { a -> for (i in 0 until a.length()) a.getJSONArray(i).let { model.addFx(it.getString(0), t + it.getDouble(1), it.getDouble(2), it.optDouble(3, .7), it.optString(4, "#ffffff")) } }
    // Each row is [sound, offset?], and a missing offset places the sound at t.
    combo.optJSONArray("sfx")?.let { a -> for (i in 0 until a.length()) a.getJSONArray(i).let { model.addSfx(it.getString(0), t + it.optDouble(1, 0.0)) } }
    // Each row is [key, dur?, pos?]. An explicit JSON null dur falls back to the preset's dur, and
    // stickers are always placed at t.
    combo.optJSONArray("stk")?.let { a -> for (i in 0 until a.length()) a.getJSONArray(i).let { row -> addSticker(sh, model, row.getString(0), t, if (row.length() > 1 && !row.isNull(1)) row.getDouble(1) else null, row.optJSONArray(2)) } }
    // "text" is one array [text, color, seconds], placed at fixed 540, 820 with size 150. At t
    // 2.34 with 1.5 s, start is 2.3 and end is round(38.4)/10 = 3.8.
    combo.optJSONArray("text")?.let { te -> model.layers().put(JSONObject().put("kind", "text").put("id", model.newId()).put("name", "Effect text").put("text", te.getString(0)).put("x", 540).put("y", 820).put("size", 150).put("color", te.getString(1)).put("box", false).put("bcolor", "#000000").put("opacity", 1).put("font", "Impact").put("start", Math.round(t * 10.0) / 10.0).put("end", Math.round((t + te.getDouble(2)) * 10.0) / 10.0)) }
}

/** Preview a visual choice: remember the model's state, apply the choice in place, redraw and play. */
fun visualPreview(model: EdModel, play: (Double) -> Unit, snap: MutableState<String?>, apply: () -> Unit) {
    // Overwrites any earlier snapshot, so a previous preview must be restored first, as arm does
    // through undoPreview. The snapshot is taken before apply so a restore returns to the
    // untouched scene.
    setPendingSnapshot(snap, model.snapshot())
    apply()
    // Bumped after apply so the redraw sees the changed scene.
    model.rev++
    play(1.8)
}

/** Tray for adding a third-party overlay; [tab] picks the section shown
 *  (add, tpl, chan, anim or font). Connected accounts are loaded once to
 *  offer channel names per platform. */
@Composable
fun ThirdsTray(app: AppModel, m: EdModel, d: Double, tab: String, setTab: (String) -> Unit) {
    val toaster = LocalToast.current
    var style by remember { mutableStateOf("darkpill") }
    var platform by remember { mutableStateOf("youtube") }
    var name by remember { mutableStateOf("") }
    var handle by remember { mutableStateOf("") }
    // An empty string is passed on to Thirds.build as-is.
    var font by remember { mutableStateOf("") }          // "" = the preset's own font
    var color by remember { mutableStateOf("") }         // "" = the preset's own colour
    // Scale factor from 0.6 to 1.6, shown as a percentage in the font tab.
    var size by remember { mutableStateOf(1.0) }
    var anim by remember { mutableStateOf("slide") }
    // Seconds the overlay stays, snapped to half-seconds by its slider.
    var stays by remember { mutableStateOf(4.0) }
    // Platform key mapped to the display names offered as chips and used to prefill `name`.
    var accounts by remember { mutableStateOf<Map<String, List<String>>>(emptyMap()) }

    LaunchedEffect(Unit) {
        // Any failure or missing "accounts" returns early, leaving the map empty. The chan tab
        // then shows the type-the-name hint.
        val a = runCatching { app.api.get("/api/accounts").optJSONObject("accounts") }.getOrNull() ?: return@LaunchedEffect
        // Instagram and TikTok names get an "@" prefix, and TikTok falls back to "name" when
        // "username" is empty. Missing platforms map to empty lists.
        accounts = mapOf(
            "youtube" to (a.optJSONObject("youtube")?.optJSONArray("channels")?.objects()?.map { it.optString("title") } ?: emptyList()),
            "instagram" to (a.optJSONObject("instagram")?.optJSONArray("accounts")?.objects()?.map { "@" + it.optString("username") } ?: emptyList()),
            "facebook" to (a.optJSONObject("facebook")?.optJSONArray("pages")?.objects()?.map { it.optString("name") } ?: emptyList()),
            "tiktok" to (a.optJSONObject("tiktok")?.optJSONArray("accounts")?.objects()?.map { "@" + it.optString("username").ifEmpty { it.optString("name") } } ?: emptyList())
        )
        // Prefills the first account of the current platform only when the user hasn't typed a
        // name yet.
        accounts[platform]?.firstOrNull()?.let { if (name.isEmpty()) name = it }
    }

    Column(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (tab) {
            "add" -> Row(verticalAlignment = Alignment.CenterVertically) {
                // String.format uses the default locale, so the decimal separator follows the
                // device setting.
                Text("Stays " + String.format("%.1f", stays) + " s", Modifier.width(96.dp), fontSize = 13.sp)
                // Snaps to half-seconds: 2.74 becomes round(5.48)/2 = 2.5. The upper bound is at
                // least 2, so a very short clip still gives a 1 to 2 s range.
                Slider(stays.toFloat(), { stays = Math.round(it * 2) / 2.0 }, Modifier.weight(1f), valueRange = 1f..maxOf(2f, m.len().toFloat()))
                // A blank name becomes "Your Channel" for both the built line and addThird.
                // setTab("") then selects the empty else branch, which closes the section.
                Spacer(Modifier.width(8.dp)); Button(onClick = {
                    val line = Thirds.build(style, name.ifBlank { "Your Channel" }, handle, platform, font, color, size)
                    m.addThird(line, d, stays, anim, style, platform, name.ifBlank { "Your Channel" }, handle,
                        JSONObject().put("font", font).put("color", color).put("size", size))
                    toaster.show("Third party added for ${String.format("%.1f", stays)} s.")
                    setTab("")
                }) { Text("Add") }
            }
            "tpl" -> {
                // Platforms: pick the one that matches the clip.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Picking a platform replaces `name` with that platform's first account, or
                    // "", discarding any typed name.
                    Thirds.PLATFORMS.forEach { (key, p) ->
                        FilterChip(selected = platform == key,
                            onClick = { platform = key; name = accounts[key]?.firstOrNull() ?: "" },
                            label = { Text(p.label) })
                    }
                }
                // Templates: each tile previews the current settings.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Thirds.TEMPLATES.forEach { (key, label) ->
                        val demo = remember(key, name, handle, platform, font, color, size) {
                            // Rebuilt only when the template key or one of the settings it depends
                            // on changes.
                            Thirds.build(key, name.ifBlank { "Your Channel" }, handle, platform, font, color, size)
                        }
                        ThirdTplTile(demo, label, style == key) { style = key }
                    }
                }
            }
            "chan" -> {
                // Empty when accounts didn't load or the platform has none.
                val list = accounts[platform] ?: emptyList()
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Channel / name") })
                if (list.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    list.forEach { n -> FilterChip(selected = name == n, onClick = { name = n }, label = { Text(n) }) }
                } else Text("No ${Thirds.PLATFORMS[platform]?.label} account connected. Type the name.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                OutlinedTextField(handle, { handle = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Subtitle (optional)") })
            }
            "anim" -> Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Thirds.ANIMS.forEach { (key, label) -> ThirdAnimTile(key, label, anim == key) { anim = key } }
            }
            "font" -> {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // The "" key means the template's own font, passed to composeFamily as null.
                    listOf("" to "Template", "Arial Black" to "Arial Black", "Impact" to "Impact",
                        "Montserrat" to "Montserrat", "Bebas Neue" to "Bebas", "Poppins" to "Poppins").forEach { (k, l) ->
                        FilterChip(selected = font == k, onClick = { font = k },
                            label = { Text(l, fontFamily = Overlay.composeFamily(k.ifEmpty { null })) })
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The "" swatch means the preset's colour and is drawn light grey with ↺. The
                    // others go through parseColor, which needs a valid colour string.
                    listOf("", "#ffffff", "#111111", "#ffe11a", "#ff3d6e", "#2ee6c8").forEach { c ->
                        Box(Modifier.size(30.dp).clip(RoundedCornerShape(15.dp))
                            .background(if (c.isEmpty()) Color.LightGray else Color(android.graphics.Color.parseColor(c)))
                            .border(2.dp, if (color == c) pink else Color.Transparent, RoundedCornerShape(15.dp))
                            .clickable { color = c },
                            contentAlignment = Alignment.Center) { if (c.isEmpty()) Text("↺", fontSize = 13.sp) }
                    }
                }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // toInt truncates, so 1.0 shows "Size 100%" and 0.755 shows 75%.
                    Text("Size ${(size * 100).toInt()}%", Modifier.width(90.dp), fontSize = 13.sp)
                    Slider(size.toFloat(), { size = it.toDouble() }, Modifier.weight(1f), valueRange = 0.6f..1.6f)
                }
            }
            else -> {}
        }
    }
}

/**
 * Writes straight into the state, so composables reading it recompose with the new value.
 */
internal fun setFxSelected(state: MutableState<String>, value: String) { state.value = value }
private fun setFxQuery(state: MutableState<String>, value: String) { state.value = value }
private fun setFxPairs(state: MutableState<List<Pair<String, String>>>, value: List<Pair<String, String>>) { state.value = value }
private fun setFxCategories(state: MutableState<List<String>>, value: List<String>) { state.value = value }
private fun setFxNames(state: MutableState<List<String>>, value: List<String>) { state.value = value }
private fun setFxItems(state: MutableState<List<String>>, value: List<String>) { state.value = value }
