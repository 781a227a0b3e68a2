package com.briravio.chipper.editor

import android.content.Context
import android.graphics.Typeface
import androidx.compose.runtime.mutableIntStateOf
import com.briravio.chipper.AppModel
import com.briravio.chipper.ui.enc
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches custom fonts from the server (cached at cacheDir/fonts) and
 *  loads them as android Typeface for the canvas. */
object FontCache {
    private val faces = ConcurrentHashMap<String, Typeface>()
    private val missing = ConcurrentHashMap.newKeySet<String>()   // failed to load

    // bumped after fonts finish loading so previews recompose with the real face
    val version = mutableIntStateOf(0)

    /**
     * Keys are lowercased, so any spelling case of a family finds the same face; null or blank
     * gives null.
     */
    fun get(family: String?): Typeface? =
        if (family.isNullOrBlank()) null else faces[family.lowercase()]

    suspend fun ensure(ctx: Context, app: AppModel, families: Collection<String>) {
        var loaded = false
        withContext(Dispatchers.IO) {
            val dir = File(ctx.cacheDir, "fonts").apply { mkdirs() }
            for (fam in families.filter { it.isNotBlank() }.distinct()) {
                val key = fam.lowercase()
                // A family that failed once stays in missing for the life of the process and is
                // never fetched again.
                if (faces.containsKey(key) || key in missing) continue
                // Characters outside [A-Za-z0-9_-] become underscores, e.g. "Open Sans" is stored
                // as Open_Sans.font.
                val f = File(dir, fam.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".font")
                try {
                    // re-download if missing OR clearly truncated
                    if (!f.isFile || f.length() < 1000) app.api.download("/api/fonts/file?family=${enc(fam)}", f)
                    faces[key] = Typeface.createFromFile(f)
                    loaded = true
                } catch (e: Throwable) {
                    f.delete()                       // don't cache a corrupt partial
                    missing.add(key)                 // don't retry
                }
            }
        }
        // Bumped on Main, and only when at least one new face loaded.
        if (loaded) withContext(Dispatchers.Main) { version.intValue++ }
    }
}
