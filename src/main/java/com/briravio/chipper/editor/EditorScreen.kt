/*
 * Loads a clip's edit from the server and runs a touch editor over it, with the clip held in an
 * EdModel that every part of the screen shares. EditorScreen fetches the clip once per name and
 * keys the editor on the model object it builds, so a new model starts a fresh player and fresh
 * remembered state. Inside, an ExoPlayer streams the source video, and a per-frame loop moves the
 * playhead state tNow over the trim, cuts and preview range. The canvas preview, the gesture
 * handler and the trays all read that playhead and change the model's layer JSON in place. Each
 * change bumps m.rev to redraw and calls m.commit for a single undo step, and Render posts
 * m.payload() back to the same path.
 */
package com.briravio.chipper.editor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.briravio.chipper.AppModel
import com.briravio.chipper.net.objects
import com.briravio.chipper.ui.LocalToast
import com.briravio.chipper.ui.enc
import com.briravio.chipper.ui.mint
import com.briravio.chipper.ui.pink
import java.io.File
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The clip editor of clip [name]: the clip with its caption styles and the editor config from the
 * laptop, its source video playing over the trimmed range, the 9:16 preview whose layers are
 * tapped, dragged and resized, the tool trays, undo and redo, and Render, which sends the edit to
 * the laptop. [onFullscreen] hands the clip to the web editor.
 */
@Composable
fun EditorScreen(model: AppModel, name: String, onClose: () -> Unit, onFullscreen: () -> Unit) {
    val toast = LocalToast.current
    // Held here, above the key(em) block, so the open tray and the safe-zone toggle outlive an
    // editor rebuilt for a new model.
    val ui = remember { EdUi() }
    // Stays null until the load succeeds; while null the screen shows only a spinner.
    var m by remember { mutableStateOf<EdModel?>(null) }
    // Seeded from the response and passed on to the layout tray's switch, which writes it back.
    val styleOn = remember { mutableStateOf(false) }
    // One base path serves the GET below, the Render POST and the "/source" video URL.
    val path = "/api/edit/${enc(name)}"
    // Runs again only when name changes; a failed load leaves the model null, so the spinner stays
    // and a toast explains why.
    LaunchedEffect(name) {
        runCatching { model.api.get(path) }.onSuccess { r ->
            styleOn.value = r.optBoolean("style_on")
            // The response must hold "clip"; missing "styles" or "cfg" become empty objects, and
            // cfg is set after construction.
            m = EdModel(r.getJSONObject("clip"), r.optJSONObject("styles") ?: JSONObject()).also { it.cfg = r.optJSONObject("cfg") ?: JSONObject() }
        }.onFailure { toast(it.message ?: "Couldn't load the clip") }
    }
    // Back closes the open tray first, then the editor.
    BackHandler { if (ui.mode != Mode.NONE) ui.mode = Mode.NONE else onClose() }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        val em = m
        // key(em) ties everything Editor remembers, the player included, to this model object, so
        // a new object disposes the old player and builds a new one.
        if (em == null) CircularProgressIndicator(Modifier.align(Alignment.Center))
        else key(em) { Editor(model, em, ui, path, styleOn, onClose, onFullscreen) }
    }
}

/**
 * Picks each font name out of serialized JSON, matching only the compact "font":"name" form with
 * no spaces, as JSONObject.toString writes it; for {"font":"Serif"} it captures Serif.
 */
private val FONT = Regex("\"font\":\"([^\"]+)\"")

@Composable
private fun Editor(app: AppModel, m: EdModel, ui: EdUi, path: String, styleOn: MutableState<Boolean>,
                   onClose: () -> Unit, onFullscreen: () -> Unit) {
    val ctx = LocalContext.current
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    // Picture layers' bitmaps by file; a state map, so the preview redraws when one arrives.
    val images = remember { mutableStateMapOf<String, Bitmap>() }
    // The playhead, in absolute source seconds.
    val tNow = remember { mutableStateOf(m.start) }
    // Set only by the player listener, so it tracks real playback and starts or stops the playhead
    // loop below.
    var playing by remember { mutableStateOf(false) }
    // True while the Render request is in flight, which keeps the button disabled so a second tap
    // can't post twice.
    var saving by remember { mutableStateOf(false) }
    // A preview plays from the playhead until its end, then comes back: (from, until).
    val preview = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // Built once per editor. The Cookie header is read a single time, when the player is built,
    // and is then sent with every request for the source video.
    val player = remember {
        val http = DefaultHttpDataSource.Factory().setDefaultRequestProperties(mapOf("Cookie" to app.api.cookieHeader()))
        ExoPlayer.Builder(ctx).setMediaSourceFactory(DefaultMediaSourceFactory(http)).build().apply {
            addListener(object : Player.Listener {
                // Player durations are in milliseconds; the model keeps seconds.
                override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_READY) m.dur = duration / 1000.0 }
                // A width of 0 means the size isn't known yet, so it's ignored; srcW and srcH
                // later size a video box when its crop is reset.
                override fun onVideoSizeChanged(size: VideoSize) { if (size.width > 0) { m.srcW = size.width; m.srcH = size.height } }
                override fun onIsPlayingChanged(on: Boolean) { playing = on }
            })
            // At the video's end it wraps to 0, and the loop below takes it back to the trim start.
            repeatMode = Player.REPEAT_MODE_ONE
            // The model works in seconds and the player in milliseconds, so a 12.5 s trim start
            // seeks to 12500.
            setMediaItem(MediaItem.fromUri(app.api.url("$path/source"))); prepare(); seekTo((m.start * 1000).toLong())
        }
    }
    // The disposable runs when Editor leaves composition or the model key changes.
    DisposableEffect(player) { CoverEditorPlayerDisposable(player) }
    // Seek moves tNow at once, so the slider and preview follow a seek without waiting for the
    // loop. The playing check reads playWhenReady, the requested state, so the toggle still works
    // while the player buffers.
    val play = remember { Play({ tNow.value = it; player.seekTo((it * 1000).toLong()) }, player::play, player::pause, { player.playWhenReady }) }
    // For s = 1.5 with the playhead at 20, preview becomes (20, 21.5); playback starts at 20 and
    // the loop stops it at 21.5 and puts it back at 20.
    val playPreview: (Double) -> Unit = remember { { s -> preview.value = tNow.value to tNow.value + s; play.seek(tNow.value); play.play() } }
    // While playing, the playhead follows the video, jumps over cuts and loops over the trimmed
    // range; an end of 0 runs to the end of the video.
    LaunchedEffect(playing) {
        // Cancelled and restarted by LaunchedEffect whenever playing flips, so the loop runs only
        // during playback.
        while (playing) {
            // Waits for the next frame, so the position is polled once per frame.
            withFrameMillis { }
            val t = player.currentPosition / 1000.0
            // Before the player is ready dur is 0, so with no trim end the end test below stays
            // off.
            val end = if (m.end > 0) m.end else m.dur
            val cut = m.inCut(t); val pv = preview.value
            // The branches are tried in order: a finished preview wins, then a cut, then the trim
            // bounds. && binds tighter than ||, so the third branch is t < start, or an end that
            // is set and reached. With start 5 and end 30, t = 30.02 or a wrap to 0 both seek to
            // 5.
            when {
                pv != null && t >= pv.second -> { play.pause(); play.seek(pv.first); preview.value = null }
                cut != null -> play.seek(cut.second)
                t < m.start || end > 0 && t >= end -> play.seek(m.start)
                else -> tNow.value = t
            }
        }
    }
    // Returns the cached bitmap, else downloads the picture into the cache dir under its name's
    // hash and decodes it on the IO dispatcher. A failed download or decode gives null and stores
    // nothing. On success it records width over height in imgAr, which the hit boxes use.
    val bitmap: suspend (String) -> Bitmap? = remember { { f ->
        images[f] ?: withContext(Dispatchers.IO) {
            runCatching { BitmapFactory.decodeFile(app.api.download("/uploads/images/${enc(f)}", File(ctx.cacheDir, "edit/${f.hashCode()}")).path) }.getOrNull()
        }?.also { m.imgAr[f] = it.width.toFloat() / it.height; images[f] = it }
    } }

    // Read only so that an edit, which bumps rev, recomputes the font and picture sets below.
    m.rev
    // The fonts in use (styles, layers, their prims) and the hook's.
    val fonts = FONT.findAll(m.scene.toString() + m.styles).map { it.groupValues[1] }.toSet() + "Impact"
    // Keyed by the set, so it runs again only when the set of families changes, not on every edit.
    LaunchedEffect(fonts) { FontCache.ensure(ctx, app, fonts) }
    val pics = m.list().filter { it.optString("kind") == "image" }.map { it.optString("file") }.toSet()
    // Preloads every picture a layer uses; ones already in images return at once.
    LaunchedEffect(pics) { pics.forEach { bitmap(it) } }

    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, "Close") }
            // Undo and redo are enabled by the model's own canUndo and canRedo.
            IconButton(onClick = m::undo, enabled = m.canUndo) { Icon(Icons.AutoMirrored.Filled.Undo, "Undo") }
            IconButton(onClick = m::redo, enabled = m.canRedo) { Icon(Icons.AutoMirrored.Filled.Redo, "Redo") }
            IconToggleButton(ui.safe, { ui.safe = it }) {
                Icon(Icons.Default.GridOn, "Safe zones", tint = if (ui.safe) mint else MaterialTheme.colorScheme.onSurface)
            }
            IconButton(onClick = onFullscreen) { Icon(Icons.Default.OpenInFull, "Full editor") }
            Spacer(Modifier.weight(1f))
            // saving is set before the launch so the button disables at once. The model is marked
            // clean only on success, and saving is reset either way because runCatching catches
            // the failure.
            Button(onClick = {
                saving = true
                scope.launch {
                    runCatching { app.api.post(path, m.payload()) }
                        .onSuccess { m.dirty = false; toast("Saved. Your laptop renders the clip") }
                        .onFailure { toast(it.message ?: "Couldn't save") }
                    saving = false
                }
            }, enabled = !saving) { Text("Render") }
        }
        Box(Modifier.weight(1f).fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
            val l = m.selected()
            // With full crop on and a video or picture selected, the source-with-crop-box view
            // replaces the preview.
            if (ui.cropFull && l != null && l.optString("kind") in EdModel.BACK) SourceCrop(m, l, images, ui, tNow)
            else Canvas(Modifier.aspectRatio(W / H).clipToBounds().pointerInput(m) { layerGestures(m, ui, tNow) }, contentDescription = "Preview") {
                // Read inside the draw block so it redraws when the model's revision changes, when
                // a font finishes loading, or when a new bitmap arrives.
                m.rev; FontCache.version.intValue; images.size
                // k turns frame units into pixels. A canvas half of W wide gives k = 0.5, so a
                // layer at x 540 lands at 270 px.
                val k = size.width / W; val t = tNow.value
                val c = drawContext.canvas.nativeCanvas
                // Paint order: video frame and background with the look's effect, then overlay
                // layers with the selection, then the look's top effects, then the safe zones.
                val fx = FxLook.at(m, t)
                FrameStandIn.draw(c, frameOf(m, t, fx), k)
                Overlay.draw(c, m, t, k, images, showSel = true)
                FxLook.drawTop(c, fx, size.width, size.height)
                if (ui.safe) Overlay.drawSafe(c, k)
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The button acts on the requested play state, while its icon follows the listener's
            // real state.
            IconButton(onClick = { if (play.playing()) play.pause() else play.play() }) {
                Icon(if (playing) Icons.Default.Pause else Icons.Default.PlayArrow, if (playing) "Pause" else "Play")
            }
            // The whole source, so the trim can be moved out.
            val total = maxOf(m.dur, m.end, m.start + m.len()).toFloat()
            // Dragging the slider only seeks; it changes nothing in the model and adds no undo
            // step.
            Slider(tNow.value.toFloat().coerceIn(0f, total), { play.seek(it.toDouble()) }, Modifier.weight(1f), valueRange = 0f..total)
            // Time is shown from the trim start, so it reads negative when the playhead is before
            // it.
            Text("%.1f s".format(tNow.value - m.start), fontSize = 12.sp)
        }
        if (ui.mode != Mode.NONE) {
            // Only modes with sub-tabs get the chip row; ui.tab() is the current one.
            if (ui.mode.subs.isNotEmpty()) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ui.mode.subs.forEach { (key, title, icon) ->
                    FilterChip(ui.tab() == key, { ui.open(ui.mode, key) }, { Text(title) }, leadingIcon = { Icon(icon, null, Modifier.size(16.dp)) })
                }
            }
            // Trays are capped at 280 dp and scroll, so the preview keeps most of the height.
            Column(Modifier.fillMaxWidth().heightIn(max = 280.dp).verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Reading tNow here recomposes the open tray on each playhead step while playing.
                val tab = ui.tab(); val t = tNow.value
                when (ui.mode) {
                    Mode.LAYOUT -> LayoutTray(app, m, tab, styleOn)
                    Mode.EDIT -> EditTray(m, t)
                    Mode.CAPTIONS -> CaptionsTray(m, tab)
                    Mode.TEXT -> TextTray(m, tab, t)
                    Mode.IMAGE -> ImageTray(app, m, ui, t, images, bitmap)
                    Mode.FX -> FxTray(app, m, t, tab, playPreview)
                    // The thirds tray asks for a tab by key; an empty key closes the tray instead.
                    Mode.THIRDS -> ThirdsTray(app, m, t, tab) { if (it.isEmpty()) ui.mode = Mode.NONE else ui.open(Mode.THIRDS, it) }
                    Mode.OBJECT -> ObjectTray(m, ui, tab, t, images)
                    Mode.NONE -> Unit
                }
            }
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
            Mode.TOOLS.forEach { md ->
                val on = ui.mode == md
                // Tapping the open tool closes it; tapping another opens that tool.
                Column(Modifier.clickable { if (on) ui.mode = Mode.NONE else ui.open(md) }.padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(md.icon, null, tint = if (on) pink else MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(md.label, fontSize = 11.sp, color = if (on) pink else MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/** The frame the video compositor draws at [t]: the background and each shown video layer as a quad. */
private fun frameOf(m: EdModel, t: Double, fx: FxLook): Frame {
    // A scene without "bg" draws as the defaults below, with a blurred background.
    val bg = m.scene.optJSONObject("bg") ?: JSONObject()
    // Hidden video layers are left out of the compositor frame.
    val vids = m.order().filter { it.optString("kind") == "video" && !it.optBoolean("hidden") }
    val quads = vids.map { l ->
        val c = m.cropAt(l, t); val shape = l.optString("shape", "rect"); val id = Shapes.glId(shape)
        val w = l.optDouble("w", 1080.0).toFloat(); val h = l.optDouble("h", 1920.0).toFloat()
        // Round and pill share a mask; a pill's corners are half its short side.
        val r = if (shape == "pill") .5f else l.optDouble("radius", 0.12).toFloat()
        // A layer with no size fills the 1080 by 1920 default, and one with no opacity is fully
        // opaque.
        Quad(l.optDouble("x", 0.0).toFloat(), l.optDouble("y", 0.0).toFloat(), w, h, c[0].toFloat(), c[1].toFloat(), c[2].toFloat(), c[3].toFloat(),
            id, r, l.optDouble("border", 0.0).toFloat(), Overlay.color(l.optString("bcolor"), android.graphics.Color.WHITE),
            l.optDouble("opacity", 1.0).toFloat(), pts = if (id < 0) Shapes.points(shape, w, h, r).flatMap { listOf(it.first, it.second) }.toFloatArray() else null)
    }
    // A blurred background is the first video's whole source over the frame, blurred and dimmed.
    val back = if (bg.optString("type", "blur") != "blur") emptyList() else vids.take(1).map {
        // The whole source (crop 0,0,1,1) over the full frame, with blur 14 and dim 0.25 unless
        // the scene sets them. With no shown video there is no blurred back.
        Quad(0f, 0f, W, H, 0f, 0f, 1f, 1f, 0, 0f, 0f, 0, 1f, bg.optDouble("blur", 14.0).toFloat(), bg.optDouble("dim", 0.25).toFloat())
    }
    // The blurred back goes before the layer quads so it sits beneath them. Time is passed
    // relative to the trim start, and a second colour is passed only for a gradient.
    return Frame(Overlay.color(bg.optString("color"), 0xFF111318.toInt()), back + quads, fx, (t - m.start).toFloat(),
        if (bg.optString("type") == "gradient") Overlay.color(bg.optString("color2"), 0xFF3A1C71.toInt()) else null)
}

/**
 * One gesture on the preview: a touch on the selected layer's corner handle resizes it, else the
 * top shown layer under the finger is selected (none on empty space) and a drag moves it; one
 * commit at the end. A tap opens the selected layer's tool.
 */
private suspend fun PointerInputScope.layerGestures(m: EdModel, ui: EdUi, tNow: State<Double>) = awaitEachGesture {
    // Everything below works in frame units: pixel positions are divided by k.
    val down = awaitFirstDown()
    val k = size.width / W
    val x = down.position.x / k; val y = down.position.y / k
    // Bounds come back as [x, y, w, h]; a picture whose bitmap hasn't loaded is treated as square.
    fun box(l: JSONObject) = m.bounds(l, m.imgAr[l.optString("file")] ?: 1f)
    val sel = m.selected()
    // The handle is the box's bottom-right corner, and 30/k frame units is 30 screen pixels; at k
    // = 0.5 that's within 60 units.
    val corner = sel != null && box(sel).let { b -> hypot(x - b[0] - b[2], y - b[1] - b[3]) < 30 / k }
    // The last matching layer in order wins, so the topmost shown layer under the finger is
    // picked, tested at range-local time.
    val l = if (corner) sel else m.order().lastOrNull { m.visible(it, tNow.value - m.start) && box(it).let { b -> x in b[0]..b[0] + b[2] && y in b[1]..b[1] + b[3] } }
    // A touch on empty space clears the selection.
    m.sel = l?.optString("id")
    if (l == null) return@awaitEachGesture
    // Start values are kept so each move is computed from the gesture's start rather than added up
    // step by step.
    val b0 = box(l); val x0 = l.optDouble("x", 0.0); val y0 = l.optDouble("y", 0.0)
    // What the handle scales, by kind, from the gesture's start.
    val keys = when (l.optString("kind")) { "video" -> listOf("w", "h"); "image" -> listOf("w"); "text" -> listOf("size"); else -> listOf("scale") }
    // Defaults used when a layer lacks the key: w and h fall back to its current box, a text size
    // to 70, a scale to 1.
    val d0 = mapOf("w" to b0[2].toDouble(), "h" to b0[3].toDouble(), "size" to 70.0, "scale" to 1.0)
    val v0 = keys.map { l.optDouble(it, d0.getValue(it)) }
    var moved = false
    // Runs until every pointer is up, but only the first pointer moves or resizes.
    do {
        val ev = awaitPointerEvent(); val p = ev.changes.first()
        val dx = p.position.x - down.position.x; val dy = p.position.y - down.position.y
        // Nothing changes until the finger passes touch slop, so a tap stays a tap.
        if (!moved && hypot(dx, dy) > viewConfiguration.touchSlop) moved = true
        if (moved && p.pressed) {
            if (corner) {
                // The scale factor is the finger's distance from the box's left edge over the
                // starting width, floored at 0.1. With the box at x 100 and w 200, a finger at 500
                // gives f = 2, so w 200 becomes 400, rounded to two decimals.
                val f = ((p.position.x / k - b0[0]) / b0[2]).coerceAtLeast(.1f)
                keys.forEachIndexed { i, key -> l.put(key, Math.round(v0[i] * f * 100) / 100.0) }
            } else l.put("x", (x0 + dx / k).roundToInt()).put("y", (y0 + dy / k).roundToInt())
            // rev redraws the preview; consuming the change stops it from reaching anything else.
            m.rev++; p.consume()
        }
    } while (ev.changes.any { it.pressed })
    // A drag becomes one commit, so one undo step. A tap opens the tool for the layer's kind, and
    // any other kind opens nothing.
    if (moved) m.commit()
    else when (l.optString("kind")) {
        "video", "image" -> ui.open(Mode.OBJECT)
        "captions" -> ui.open(Mode.CAPTIONS)
        "hook" -> ui.open(Mode.CAPTIONS, "hooks")
        "text" -> ui.open(Mode.TEXT)
        "third" -> ui.open(Mode.THIRDS)
    }
}

/** The whole source of a video or picture layer with its crop box: dragging moves the box, its corner resizes it. */
@Composable
private fun SourceCrop(m: EdModel, l: JSONObject, images: Map<String, Bitmap>, ui: EdUi, tNow: State<Double>) {
    val vid = l.optString("kind") == "video"
    // The canvas takes the source's own aspect ratio, from objSrc's natural width and height.
    val (nw, nh) = objSrc(m, l, images)
    // Keyed by the layer, so the drag handler restarts when another layer is shown.
    Canvas(Modifier.aspectRatio((nw / nh).toFloat()).pointerInput(l) { awaitEachGesture { cropDrag(vid, l, m, images, ui, tNow) } },
        contentDescription = "Source") {
        m.rev
        // A video's crop can change over time, so it's read at the playhead; a picture has one
        // crop.
        val c = if (vid) m.cropAt(l, tNow.value) else crop(l)
        val pic = images[l.optString("file")]
        // The picture is stretched to the canvas, which already has its ratio. A layer with no
        // loaded bitmap, a video for one, gets a grey fill.
        if (pic != null) drawImage(pic.asImageBitmap(), dstSize = IntSize(size.width.toInt(), size.height.toInt()))
        else drawRect(Color(0xFF3A3F4B))
        // Crop fractions become pixels; the handle circle sits on the box's bottom-right corner.
        val o = Offset((c[0] * size.width).toFloat(), (c[1] * size.height).toFloat())
        val s = Size((c[2] * size.width).toFloat(), (c[3] * size.height).toFloat())
        drawRect(mint, o, s, style = Stroke(3f)); drawCircle(mint, 10f, o + Offset(s.width, s.height))
    }
}

/** A labelled slider over a layer value: [put] while it moves, one commit when it stops. */
@Composable
private fun Dial(label: String, v: Double, range: ClosedFloatingPointRange<Float>, m: EdModel, put: (Double) -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(80.dp), fontSize = 13.sp)
        // Each move writes and redraws; onValueChangeFinished commits once, so a drag is one undo
        // step.
        Slider(v.toFloat(), { put(it.toDouble()); m.rev++ }, Modifier.weight(1f), valueRange = range, onValueChangeFinished = m::commit)
    }

@Composable
private fun Hint(text: String) = Text(text, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)

/** One row per editor font, in its face, the [current] one ticked. */
@Composable
private fun FontList(current: String, pick: (String) -> Unit) = EdData.FONTS.forEach { f ->
    Row(Modifier.fillMaxWidth().clickable { pick(f) }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { FontSample(f, f) }
        FontCheck(f, current)
    }
}

/** Range-local start of a layer added at [t], to 0.1 s. */
private fun at(m: EdModel, t: Double) = Math.round(max(0.0, t - m.start) * 10) / 10.0

/**
 * Appends to the model's layers, selects the new layer and commits it as one undo step.
 */
private fun add(m: EdModel, l: JSONObject) { m.layers().put(l); m.sel = l.optString("id"); m.commit() }

@Composable
private fun LayoutTray(app: AppModel, m: EdModel, tab: String, styleOn: MutableState<Boolean>) {
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    // The scene must hold a "bg" object here.
    val bg = m.scene.getJSONObject("bg")
    when (tab) {
        "mine" -> {
            val name = remember { mutableStateOf("") }
            val layouts = remember { mutableStateOf<List<JSONObject>?>(null) }
            // Fetched once each time the tab opens; a failure leaves null, which shows the empty
            // hint.
            LaunchedEffect(Unit) { layouts.value = runCatching { app.api.get("/api/layouts").optJSONArray("layouts")?.objects() }.getOrNull() }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name.value, { name.value = it }, Modifier.weight(1f), label = { Text("Layout name") }, singleLine = true)
                Button({ scope.launch { LayoutSaver(app, m.scene, name, toast, layouts).save() } }, enabled = name.value.isNotBlank()) { Text("Save") }
            }
            if (layouts.value.isNullOrEmpty()) Hint("No saved layouts yet.")
            // A saved layout brings its videos and background; the other layers stay.
            TileRow {
                layouts.value.orEmpty().forEach { s ->
                    OutlinedButton({
                        // Parsed from a string, so the scene gets its own copy and later edits
                        // don't change the listed layout.
                        val sc = JSONObject(s.optJSONObject("scene")?.toString() ?: "{}")
                        val vids = sc.optJSONArray("layers")?.objects().orEmpty().filter { it.optString("kind") == "video" }
                        // The layout's videos replace all current videos and come first in the
                        // list, ahead of the kept non-video layers.
                        m.scene.put("layers", JSONArray(vids + m.list().filter { it.optString("kind") != "video" }))
                        // The background is replaced only if the layout has one.
                        sc.optJSONObject("bg")?.let { m.scene.put("bg", it) }
                        // Cleared because the selected layer may have been one of the removed
                        // videos.
                        m.sel = null; m.commit()
                    }) { Text(s.optString("name")) }
                }
            }
        }
        "frames" -> {
            val prefs = app.api.prefs
            // Name and handle start from cached prefs, empty if none are cached.
            val fullName = remember { mutableStateOf(prefs.cached("frame_name")?.optString("v").orEmpty()) }
            val fullHandle = remember { mutableStateOf(prefs.cached("frame_handle")?.optString("v").orEmpty()) }
            // The accent lives only in this remembered state; it isn't stored in prefs.
            var acc by remember { mutableStateOf("#ff3d6e") }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(fullName.value, { fullName.value = it }, Modifier.weight(1f), label = { Text("Name") }, singleLine = true)
                OutlinedTextField(fullHandle.value, { fullHandle.value = it }, Modifier.weight(1f), label = { Text("Handle") }, singleLine = true)
                ColorDot(acc, "Accent") { acc = it }
            }
            TileRow { FrameTile(m, prefs, toast, fullName, fullHandle, acc) }
        }
        "presets" -> TileRow { with(PresetTileRow(m, bg)) { Content() } }
        "bg" -> {
            // Changing the background type commits at once; the row below then shows that type's
            // colours.
            Seg(listOf("blur" to "Blur", "color" to "Solid", "gradient" to "Gradient"), bg.optString("type", "blur"), true) { bg.put("type", it); m.commit() }
            TileRow {
                when (bg.optString("type")) {
                    "color" -> with(BackgroundColorRow(bg, m)) { Content() }
                    "gradient" -> with(GradientColorsRow(bg, m)) { Content() }
                }
            }
        }
        "extra" -> {
            // Created on first open and attached to the scene, so edits to it are saved with the
            // scene.
            val progress = m.scene.optJSONObject("progress") ?: JSONObject().also { m.scene.put("progress", it) }
            TileRow { LayoutTrayRow(progress, m)(this) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("New clips get the saved look", Modifier.weight(1f), fontSize = 13.sp)
                Switch(styleOn.value, { v -> scope.launch { StyleToggle(app, v, styleOn).send() } })
            }
            OutlinedButton({ scope.launch { StyleSaver(app, m.scene, toast, styleOn).save() } }) { Text("Save this look for new clips") }
        }
    }
}

/** Trim at the playhead, cut a range out (or put it back), and the hook text. */
@Composable
private fun EditTray(m: EdModel, t0: Double) {
    // The playhead rounded to 0.01 s, so 12.347 becomes 12.35.
    val t = Math.round(t0 * 100) / 100.0
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A start is allowed only before a set end; an end only after the start.
        OutlinedButton({ m.start = t; m.commit() }, enabled = m.end <= 0 || t < m.end) { Text("Start here") }
        OutlinedButton({ m.end = t; m.commit() }, enabled = t > m.start) { Text("End here") }
        // Inside a cut the button removes that cut. Elsewhere, a cut takes two taps: the first
        // marks cutA without a commit, and the second stores the ordered pair, so a = 8 and t = 5
        // give (5, 8). Equal points are refused, so a cut is never empty.
        val cut = m.inCut(t); val a = m.cutA
        when {
            cut != null -> OutlinedButton({ m.cuts.remove(cut); m.commit() }) { Text("Put back") }
            a == null -> OutlinedButton({ m.cutA = t }) { Text("Cut from here") }
            else -> OutlinedButton({ m.cuts.add(min(a, t) to max(a, t)); m.cutA = null; m.commit() }, enabled = a != t) { Text("Cut to here") }
        }
    }
    // An end of 0 or less reads as "the end".
    Hint("%.2f to %s s, %d cut%s".format(m.start, if (m.end > 0) "%.2f".format(m.end) else "the end", m.cuts.size, if (m.cuts.size == 1) "" else "s"))
    // Typing is one undo step, taken when the field is left.
    OutlinedTextField(m.hook, { m.hook = it; m.touch() }, Modifier.fillMaxWidth().onFocusChanged { if (!it.isFocused) m.commit() },
        label = { Text("Hook") })
}

@Composable
private fun CaptionsTray(m: EdModel, tab: String) {
    val cap = m.of("captions")
    // The hooks tab works without captions, so it's handled before the captions check.
    if (tab == "hooks") return TileRow { CaptionTrayHooksRow(m, m.of("hook")) }
    if (cap == null) return Hint("This clip has no captions.")
    // The caption style that the style, font and animation tabs read.
    val st = m.capStyle()
    when (tab) {
        "style" -> { TileRow { CaptionStyleRow(m, cap) }; TileRow { CaptionTrayStyleRow(cap, m, st) } }
        "fonts" -> FontList(st.optString("font")) { cap.put("font", it); m.commit() }
        "anim" -> TileRow { CaptionAnimRow(EdData.CAP_ANIMS.toList(), cap, st, Overlay.composeFamily(st.optString("font")), m) }
        "more" -> {
            // Scale runs from 0.5 to 2 and is kept to two decimals; position is kept as whole
            // frame units.
            Dial("Size", cap.optDouble("scale", 1.0), .5f..2f, m) { cap.put("scale", Math.round(it * 100) / 100.0) }
            Dial("Position", cap.optDouble("y", 1400.0), 200f..1800f, m) { cap.put("y", it.roundToInt()) }
            // Hiding toggles the flag and commits it as one undo step.
            FilterChip(cap.optBoolean("hidden"), { cap.put("hidden", !cap.optBoolean("hidden")); m.commit() }, { Text("Hide captions") })
        }
    }
}

// The keys a text style sets; a style replaces all of them.
private val TEXT_LOOK = listOf("color", "box", "bcolor", "stroke", "outline", "shadow")

@Composable
private fun TextTray(m: EdModel, tab: String, t: Double) {
    if (tab == "add") {
        var text by remember { mutableStateOf("") }
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("Your text") })
        Button({
            // The first style is copied through its string form so the new layer doesn't share
            // that style's object, and the layer fields are then set over it.
            add(m, JSONObject(EdData.TEXT_STYLES[0].second.toString()).put("kind", "text").put("id", m.newId()).put("name", "Text")
                .put("text", text.trim()).put("x", 540).put("y", 960).put("size", 70).put("opacity", 1).put("font", EdData.FONTS[0])
                .put("start", at(m, t)).put("end", 0).put("anim", "none"))
            // The field is emptied after adding, which disables the button until new text is
            // typed.
            text = ""
        }, enabled = text.isNotBlank()) { Text("Add at the playhead") }
        return
    }
    // Only a selected text layer can be styled here.
    val l = m.selected()?.takeIf { it.optString("kind") == "text" } ?: return Hint("Add a text, or tap one on the preview.")
    when (tab) {
        "fonts" -> FontList(l.optString("font")) { l.put("font", it); m.commit() }
        "anim" -> TileRow { EdData.TEXT_ANIMS.forEach { (k, label) -> TextAnimTile(k, label, l.optString("anim", "none") == k) { l.put("anim", k); m.commit() } } }
        "styles" -> TileRow {
            EdData.TEXT_STYLES.forEach { (label, st) ->
                OutlinedButton({ TEXT_LOOK.forEach(l::remove); st.keys().forEach { l.put(it, st.get(it)) }; m.commit() }) { Text(label) }
            }
        }
    }
}

/** The pictures of the laptop's library; a tap adds one as a picture layer at the playhead. */
@Composable
private fun ColumnScope.ImageTray(app: AppModel, m: EdModel, ui: EdUi, t: Double, images: Map<String, Bitmap>, bitmap: suspend (String) -> Bitmap?) {
    val files = remember { mutableStateOf(emptyList<String>()) }
    // The picture list is loaded once when the tray opens.
    LaunchedEffect(Unit) { TrayFilesReloader(this@ImageTray, app, files).reloadFiles() }
    if (files.value.isEmpty()) Hint("No pictures in your library yet. Upload them under Settings.")
    TileRow {
        files.value.forEach { f ->
            LaunchedEffect(f) { TrayBitmapLoader(bitmap, f).loadBitmap() }
            Box(Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant).clickable {
                // A new picture is 600 units wide, uncropped, rect with radius 0.12, and starts at
                // the playhead.
                add(m, JSONObject().put("kind", "image").put("id", m.newId()).put("name", "Picture").put("file", f).put("x", 540).put("y", 960)
                    .put("w", 600).put("crop", JSONArray(listOf(0, 0, 1, 1))).put("shape", "rect").put("radius", 0.12).put("opacity", 1)
                    .put("start", at(m, t)).put("end", 0))
                // The object tool opens so the new picture can be adjusted straight away.
                ui.open(Mode.OBJECT)
            }) {
                // A loaded picture shows as a thumbnail; until then its file name stands in.
                images[f]?.let { Image(it.asImageBitmap(), f, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                    ?: Text(f, Modifier.padding(4.dp), fontSize = 10.sp, maxLines = 2)
            }
        }
    }
}

/** The selected video or picture: its shape, ratio, size and opacity, and its crop. */
@Composable
private fun ObjectTray(m: EdModel, ui: EdUi, tab: String, t: Double, images: Map<String, Bitmap>) {
    // Only a selected layer of the BACK kinds is shown here.
    val l = m.selected()?.takeIf { it.optString("kind") in EdModel.BACK } ?: return Hint("Tap a video or picture on the preview.")
    val vid = l.optString("kind") == "video"
    when (tab) {
        "frame" -> TileRow {
            Shapes.ALL.forEach { (k, label) -> FilterChip(l.optString("shape", "rect") == k, { l.put("shape", k); m.commit() }, { Text(label) }) }
        }
        "ratio" -> TileRow { with(ObjTrayRatioRow(m, l, images, LocalToast.current)) { Content() } }
        "adjust" -> {
            // A video keeps its shape, so its crop still fits.
            val ar = l.optDouble("w", 1080.0) / l.optDouble("h", 1920.0)
            // Width runs from 100 to W. A video's height follows its ratio from before the drag:
            // 1080 by 1920 gives 0.5625, so a width of 540 makes the height 960.
            Dial("Size", l.optDouble("w", if (vid) 1080.0 else 300.0), 100f..W, m) {
                l.put("w", it.roundToInt()); if (vid) l.put("h", (it / ar).roundToInt())
            }
            Dial("Opacity", l.optDouble("opacity", 1.0), 0f..1f, m) { l.put("opacity", Math.round(it * 100) / 100.0) }
        }
        "crop" -> {
            TileRow { with(ObjTrayCropRow(ui, vid, l, m, l.optJSONArray("keys") ?: JSONArray(), t)) { Content() } }
            // The whole source: a video's box takes the source's shape at its width, and its keys go.
            OutlinedButton({
                putCrop(l, doubleArrayOf(0.0, 0.0, 1.0, 1.0))
                // A video's height is set to the source's shape at its current width, kept within
                // 80 to 1920: width 1080 over a 1920 by 1080 source gives 607.5, stored as 608.
                // Its crop keys are cleared.
                if (vid) l.put("h", (l.optDouble("w", 1080.0) * m.srcH / m.srcW).coerceIn(80.0, 1920.0).roundToInt()).put("keys", JSONArray())
                m.commit()
            }) { with(ObjTrayWholeLabel(vid)) { Content() } }
        }
    }
}
