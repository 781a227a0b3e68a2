/*
 * Draws the effects tray as a run of tiles: an upload tile, then one tile per music track, per
 * user recording and per sound effect. Each entry tile builds a click handler that gives arm a
 * prefixed key, a preview action and an apply action. All tiles share the armed and before states.
 * Applying either sets the scene's music file or adds a sound effect at the time that at returns.
 */
package com.briravio.chipper.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.briravio.chipper.ui.Toaster
import com.briravio.chipper.ui.enc
import org.json.JSONObject

class FxTrayContent(
    private val upload: () -> Unit,
    private val music: MutableState<List<String>>,
    private val fresh: MutableState<List<String>>,
    private val cur: String,
    private val model: EdModel,
    private val toaster: Toaster,
    private val sounds: Sounds,
    private val armed: MutableState<String?>,
    private val before: MutableState<String?>,
    private val mine: MutableState<List<String>>,
    private val at: () -> Double,
    private val sfx: MutableState<List<Pair<String, String>>>,
) {
    @Composable
    fun Content() {
        // The upload tile is never armed and is always drawn as current, and it runs upload
        // directly instead of going through arm.
        Tile("⬆️", "Upload", false, true, upload)
        // Freshly added entries come first
        for (file in music.value.sortedBy { !fresh.value.contains(it) }) {
            val isCurrent = cur == file
            val icon = if (isCurrent) "✅" else "🎵"
            // For example, "music_Night Drive.mp3" becomes "Night Drive", then is cut to at most
            // 16 characters.
            val label = file.removePrefix("music_").substringBeforeLast('.').take(16)
            // Each key carries a list prefix (mu, my, sk), so a music track and a recording with
            // the same name never both look armed.
            val isArmed = armed.value == "mu:$file"
            // isCurrent is one of the remember keys, so the handler is rebuilt when this track
            // stops or starts being the scene's music. armed and before are read when the click
            // runs, not when the handler is built.
            val onClick = remember(model, toaster, sounds, file, isCurrent) {
                {
                    arm(
                        model,
                        toaster,
                        sounds,
                        armed,
                        before,
                        "mu:$file",
                        {
                            if (!isCurrent) {
                                sounds.play("/assets/" + enc(file), 0.0, 6.0)
                            } else {
                                toaster.show("Tap again to remove this music")
                            }
                        },
                        {
                            // When the scene has no music object yet, a default one is created, so
                            // the file is never written on its own.
                            var musicObj = model.scene.optJSONObject("music")
                            if (musicObj == null) {
                                musicObj = JSONObject()
                                    .put("vol", 0.15)
                                    .put("peak", 0.45)
                                    .put("rise", 4)
                                    .put("duck", true)
                                    .put("offset", 0)
                                // The new object is stored in the scene before the file is set on
                                // the same object, so that file ends up in the scene.
                                model.scene.put("music", musicObj)
                            }
                            // Choosing the current track again clears it
                            musicObj.put(
                                "file",
                                if (isCurrent) "" else file
                            )
                        },
                    )
                }
            }
            Tile(icon, label, isArmed, isCurrent, onClick)
        }
        // sortedBy is stable, so fresh recordings keep their order among themselves ahead of the
        // older ones.
        for (file in mine.value.sortedBy { !fresh.value.contains(it) }) {
            val label = file.substringBeforeLast('.').take(16)
            val isArmed = armed.value == "my:$file"
            // at is called when the entry is applied, not when this handler is built, so the
            // effect goes at the time current at that moment.
            val onClick = remember(model, toaster, sounds, file, at) {
                {
                    arm(
                        model,
                        toaster,
                        sounds,
                        armed,
                        before,
                        "my:$file",
                        { sounds.play(sfxPath("file:$file")) },
                        { model.addSfx("file:$file", at()) },
                    )
                }
            }
            Tile("🎙", label, isArmed, false, onClick)
        }
        // Built-in effect keys go to sfxPath and addSfx unchanged, while recordings are first
        // given the "file:" prefix.
        for ((key, label) in sfx.value) {
            val isArmed = armed.value == "sk:$key"
            val onClick = remember(model, toaster, sounds, key, at) {
                {
                    arm(
                        model,
                        toaster,
                        sounds,
                        armed,
                        before,
                        "sk:$key",
                        { sounds.play(sfxPath(key)) },
                        { model.addSfx(key, at()) },
                    )
                }
            }
            Tile("🔊", label, isArmed, false, onClick)
        }
    }
}
