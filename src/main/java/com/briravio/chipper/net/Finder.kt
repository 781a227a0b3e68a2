package com.briravio.chipper.net

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONObject

object Finder {
    /** Polls the ntfy topic over the last 7 days for the newest tunnel link. Returns the base URL or null. */
    suspend fun latestLink(api: Api): String? = withContext(Dispatchers.IO) {
        val topic = api.prefs.ntfyTopic
        if (topic.isEmpty()) return@withContext null
        val server = api.prefs.ntfyServer
        val url = "$server/$topic/json?poll=1&since=7d".toHttpUrlOrNull() ?: return@withContext null
        val client = api.quick.newBuilder().readTimeout(15, TimeUnit.SECONDS).build()
        val resp = try { client.newCall(Request.Builder().url(url).build()).execute() } catch (_: Exception) { return@withContext null }
        try {
            resp.use { r ->
                if (!r.isSuccessful) return@withContext null
                val text = r.body?.string() ?: return@withContext null
                var newest: String? = null
                for (line in text.lineSequence()) {
                    if (line.isBlank()) continue
                    val ev = try { JSONObject(line) } catch (_: Exception) { continue }
                    if (ev.optString("event") != "message") continue
                    val found = linkOf(ev)
                    if (!found.isNullOrEmpty()) newest = found.trimEnd('/')
                }
                newest
            }
        } catch (_: Exception) {
            null
        }
    }

    /** The laptop link one ntfy message carries, untrimmed, or null. */
    fun linkOf(ev: JSONObject): String? {
        val click = ev.optString("click", "")
        val body = ev.optString("message", "")
        val direct = when {
            click.contains("trycloudflare.com") -> click
            // any https click link is taken when the title announces the service is online
            click.startsWith("https://") && ev.optString("title").contains("online", ignoreCase = true) -> click
            else -> null
        }
        return direct ?: Regex("https://[a-z0-9-]+\\.trycloudflare\\.com").find(body)?.value
    }
}
