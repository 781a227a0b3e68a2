package com.briravio.chipper

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.briravio.chipper.net.Api
import com.briravio.chipper.net.Finder
import org.json.JSONObject

/** Shared app state, fed by [check] and [load]. */
class AppModel(val api: Api) {

    var link by mutableStateOf(Link.CHECKING)
    var signedIn by mutableStateOf(false)
    var note by mutableStateOf("")
    var dark by mutableStateOf(api.prefs.dark)

    val cache: SnapshotStateMap<String, JSONObject> = mutableStateMapOf()
    val coverV: SnapshotStateMap<String, Long> = mutableStateMapOf()

    /**
     * A stored copy is put into the map so later reads skip prefs.
     */
    fun cached(path: String): JSONObject? =
        cache[path] ?: api.prefs.cached(path)?.also { cache[path] = it }

    suspend fun load(path: String): JSONObject =
        api.get(path).also { cache[path] = it; api.prefs.store(path, it) }

    suspend fun post(path: String, body: JSONObject = JSONObject()): JSONObject = api.post(path, body)

    /**
     * Posts, and gives what the screen shows next: [current] with the fields of the reply laid
     * over it, so a reply that carries only part of the object changes only that part.
     */
    suspend fun followPost(path: String, body: JSONObject, current: JSONObject?): JSONObject {
        val reply = api.post(path, body)
        return JSONObject(current?.toString() ?: "{}").also { next -> reply.keys().forEach { next.put(it, reply[it]) } }
    }

    suspend fun check() {
        link = Link.CHECKING
        note = ""

        val p = api.prefs
        // buildSet keeps insertion order and drops duplicates, so each link is probed once, in
        // priority order.
        val candidates = buildSet {
            Finder.latestLink(api)?.let(::add)   // latest published link first
            if (p.manualBase.isNotEmpty()) add(p.manualBase)
            if (p.base.isNotEmpty()) add(p.base)
        }
        for (c in candidates) {
            if (api.alive(c)) {
                // Saves the first link that answers as the base for later calls.
                p.base = c
                link = Link.ONLINE
                signedIn = api.signedIn()
                return
            }
        }
        link = Link.OFFLINE
        signedIn = false
        // With neither a topic nor a manual link there is no way to find the laptop, so ask for
        // setup instead.
        note = if (p.ntfyTopic.isEmpty() && p.manualBase.isEmpty())
            "Add your laptop's link once to get started."
        else
            "Chipper is not answering. Is the laptop on with Chipper running and the remote link switched on?"
    }
}
