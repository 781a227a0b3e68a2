package com.briravio.chipper.net

import android.content.Context
import org.json.JSONObject

/** The app's settings, session cookie and last answers, kept in SharedPreferences. */
class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("chipper", Context.MODE_PRIVATE)

    private fun str(key: String, def: String = "") = sp.getString(key, def) ?: def
    private fun put(key: String, v: String) = sp.edit().putString(key, v).apply()

    var base: String get() = str("base"); set(v) = put("base", v)
    var manualBase: String get() = str("manual_base"); set(v) = put("manual_base", v)
    var ntfyTopic: String get() = str("ntfy_topic"); set(v) = put("ntfy_topic", v)
    var ntfyServer: String get() = str("ntfy_server", "https://ntfy.sh"); set(v) = put("ntfy_server", v)
    var cookie: String get() = str("cookie"); set(v) = put("cookie", v)
    var dark: Boolean get() = sp.getBoolean("dark", false); set(v) = sp.edit().putBoolean("dark", v).apply()
    var listen: Boolean get() = sp.getBoolean("listen", true); set(v) = sp.edit().putBoolean("listen", v).apply()

    /** The last answer stored for an API path, kept across restarts. */
    fun cached(path: String): JSONObject? =
        sp.getString("cache:$path", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun store(path: String, j: JSONObject) = sp.edit().putString("cache:$path", j.toString()).apply()
}
