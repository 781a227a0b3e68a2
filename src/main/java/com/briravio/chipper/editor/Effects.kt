/*
 * Holds a table of effect keys, each with an emoji, a label and a number, and lazily parses
 * assets/effects.json.
 */
package com.briravio.chipper.editor

import android.content.Context
import org.json.JSONObject

object Effects {
    /**
     * linkedMapOf keeps insertion order, so iterating FX lists effects as written.
     */
    val FX = linkedMapOf(
        "zoom" to Triple("🔍", "Zoom punch", 0.6),
        "shake" to Triple("📳", "Shake", 0.8),
        "flash" to Triple("⚡", "Flash", 0.35),
        "bw" to Triple("⚫", "Black & white", 2.0),
        "red" to Triple("🩸", "Red drama", 2.0),
        "glitch" to Triple("👾", "Glitch", 0.5),
        "fry" to Triple("🍟", "Deep fry", 1.0),
        "blue" to Triple("🌧", "Sad blue", 2.5),
        "dark" to Triple("🌑", "Dark corners", 2.5),
    )
    private var data: JSONObject? = null
    /**
     * Parsed on the first call and cached; later calls return the same object.
     */
    fun load(ctx: Context) = data
        ?: JSONObject(ctx.assets.open("effects.json").bufferedReader().use { it.readText() }).also { data = it }
}
