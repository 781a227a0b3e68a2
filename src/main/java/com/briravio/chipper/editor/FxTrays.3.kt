package com.briravio.chipper.editor

import androidx.compose.runtime.MutableState
import com.briravio.chipper.AppModel
import com.briravio.chipper.net.strings
import com.briravio.chipper.ui.Toaster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

// FX tray helpers in the editor: reading the tray's state holders, reloading the sound lists from the
// server, arming and previewing sounds, and adding fx, sfx, sticker and combo entries to the scene JSON.
// State setters used here are declared with the tray's other helpers:
//   fun setArmedSound(state: MutableState<String?>, s: String?)
//   private fun setPendingSnapshot(state: MutableState<String?>, s: String?)
//   private fun setSoundNames(state: MutableState<List<String>>, list: List<String>)
//   private fun setFileNames(state: MutableState<List<String>>, list: List<String>)
//   private fun setUploadedNames(state: MutableState<List<String>>, list: List<String>)

fun armedSound(state: MutableState<String?>): String? = state.value

/** Snapshot taken before a live preview; restored when the preview is undone. */
private fun pendingSnapshot(state: MutableState<String?>): String? = state.value

fun pairs(state: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = state.value

fun soundNames(state: MutableState<List<String>>): List<String> = state.value

fun fileNames(state: MutableState<List<String>>): List<String> = state.value

fun uploadedNames(state: MutableState<List<String>>): List<String> = state.value

suspend fun reloadSounds(model: AppModel, snd: MutableState<List<String>>, fls: MutableState<List<String>>) {
    // A failed config load leaves the sound names unchanged; so does a config without a "sounds"
    // array.
    val cfg =
        try {
            model.load("/api/config")
        } catch (e: Throwable) {
            null
        }
    if (cfg != null) {
        val arr = cfg.optJSONArray("sounds")
        val names = if (arr != null) arr.strings() else null
        setSoundNames(snd, names ?: soundNames(snd))
    }

    val files =
        try {
            val dir = model.api.get("/api/music")
            val arr = dir.optJSONArray("files")
            val strings = arr?.strings()
            // Unlike the sounds list, a reply with no "files" array clears the list. Only a thrown
            // error keeps the previous names.
            if (arr == null) emptyList<String>() else strings ?: emptyList<String>()
        } catch (e: Throwable) {
            null
        }
    setFileNames(fls, files ?: fileNames(fls))
}

/** Upload finished: put the new files first in the uploaded list, then reload both sound lists. */
private fun uploadDone(scope: CoroutineScope, uploaded: MutableState<List<String>>, app: AppModel, snd: MutableState<List<String>>, fls: MutableState<List<String>>, done: List<JSONObject>) {
    // An entry without "file" yields an empty string, not a skipped entry.
    val added = done.map { it.optString("file") }
    // The new names go before the existing ones, so the latest upload lists first.
    setUploadedNames(uploaded, added + uploadedNames(uploaded))
    scope.launch {
        reloadSounds(app, snd, fls)
    }
}

/** Revert any in-progress preview (disarm without keeping). */
fun undoPreview(snap: MutableState<String?>, model: EdModel) {
    pendingSnapshot(snap)?.let { model.restoreSnap(it) }
    setPendingSnapshot(snap, null)
}

/** Arm/disarm a sound: tap the armed one again to keep it at the playhead, tap another to switch. */
fun arm(model: EdModel, toaster: Toaster, sounds: Sounds, armed: MutableState<String?>, snap: MutableState<String?>, name: String, begin: () -> Unit, keep: () -> Unit) {
    // A second tap on the armed sound keeps it. If a preview was applied, dropping the snapshot
    // keeps the preview's edit. Otherwise keep() adds the sound.
    if (armedSound(armed) == name) {
        // same sound tapped again → keep at playhead, disarm
        if (pendingSnapshot(snap) != null) setPendingSnapshot(snap, null) else keep()
        // Commits in both cases, so the kept sound is recorded.
        model.commit()
        toaster.show("Added at the playhead")
        setArmedSound(armed, null)
        sounds.stop()
    } else {
        // switching sounds: drop the previous preview, arm the new one
        undoPreview(snap, model)
        setArmedSound(armed, name)
        begin()
    }
}

private fun EdModel.sfxArr(): JSONArray {
    var a = scene.optJSONArray("sfx")
    // Creates and attaches the array when it is missing, so later puts land in the scene.
    if (a == null) {
        a = JSONArray()
        scene.put("sfx", a)
    }
    return a
}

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
    // For example, t = 3.0 and start = 5.0 give 0.0, not -2.0.
    return max(0.0, t - model.start)
}

/** Add an overlay effect at time `t`; returns the scene's fx array. */
private fun EdModel.addFx(type: String, t: Double, dur: Double, amt: Double = .7, color: String = "#ffffff"): JSONArray {
    // Start is rounded to hundredths, so 1.2345 becomes 1.23.
    return fxArr().put(JSONObject().put("id", newId()).put("type", type).put("start", Math.round(t * 100) / 100.0).put("dur", dur).put("amt", amt).put("color", color))
}

/** Add an effect sound at time `t`; returns the scene's sfx array. */
fun EdModel.addSfx(sound: String, t: Double): JSONArray {
    return sfxArr().put(JSONObject().put("id", newId()).put("sound", sound).put("start", Math.round(t * 100) / 100.0).put("vol", .9))
}

/** Clone a built-in sticker preset as an overlay layer at time `t`. */
private fun addSticker(sh: JSONObject, model: EdModel, key: String, t: Double, dur: Double? = null, pos: JSONArray? = null): JSONObject {
    val s = sh.getJSONObject("stickers").getJSONObject(key)
    // Prims are copied by re-parsing, so editing the layer leaves the preset untouched. Start is
    // rounded to tenths, so 2.36 becomes 2.4.
    val o = JSONObject().put("kind", "third").put("id", model.newId()).put("name", "Sticker").put("title", s.optString("label")).put("template", "sticker").put("platform", "").put("sub", "").put("accent", "#ffffff").put("prims", JSONArray(s.getJSONArray("prims").toString())).put("x", pos?.optDouble(0) ?: s.optDouble("x")).put("y", pos?.optDouble(1) ?: s.optDouble("y")).put("scale", 1).put("start", Math.round(t * 10) / 10.0).put("dur", dur ?: s.optDouble("dur")).put("anim", "fade")
    model.layers().put(o)
    return o
}

/** Expand a combo into fx, sfx, sticker and text items at the time `now` returns. */
fun addCombo(now: () -> Double, model: EdModel, sh: JSONObject, combo: JSONObject) {
    // Read once, so every item in the combo shares one base time.
    val t = now()
    combo.optJSONArray("fx")?.let { a -> for (i in 0 until a.length()) a.getJSONArray(i).let { model.addFx(it.getString(0), t + it.getDouble(1), it.getDouble(2), it.optDouble(3, .7), it.optString(4, "#ffffff")) } }
    combo.optJSONArray("sfx")?.let { a -> for (i in 0 until a.length()) a.getJSONArray(i).let { model.addSfx(it.getString(0), t + it.optDouble(1, 0.0)) } }
    // A null or missing duration in row[1] falls back to the preset's "dur".
    combo.optJSONArray("stk")?.let { a -> for (i in 0 until a.length()) a.getJSONArray(i).let { row -> addSticker(sh, model, row.getString(0), t, if (row.length() > 1 && !row.isNull(1)) row.getDouble(1) else null, row.optJSONArray(2)) } }
    // Text row holds [text, color, duration]. With t = 2.0 and a duration of 1.25, the end is 3.3
    // (3.25 rounded to tenths).
    combo.optJSONArray("text")?.let { te -> model.layers().put(JSONObject().put("kind", "text").put("id", model.newId()).put("name", "Effect text").put("text", te.getString(0)).put("x", 540).put("y", 820).put("size", 150).put("color", te.getString(1)).put("box", false).put("bcolor", "#000000").put("opacity", 1).put("font", "Impact").put("start", Math.round(t * 10.0) / 10.0).put("end", Math.round((t + te.getDouble(2)) * 10.0) / 10.0)) }
}

/** Preview a visual choice: remember the model's state, apply the choice in place, redraw and play. */
fun visualPreview(model: EdModel, play: (Double) -> Unit, snap: MutableState<String?>, apply: () -> Unit) {
    // The snapshot is taken before apply(), so undoPreview can revert the change.
    setPendingSnapshot(snap, model.snapshot())
    apply()
    // Bumping rev forces the redraw of the edited model.
    model.rev++
    play(1.8)
}
