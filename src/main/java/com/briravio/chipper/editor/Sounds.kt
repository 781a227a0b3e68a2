package com.briravio.chipper.editor

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.briravio.chipper.AppModel

/**
 * Media preview through a MediaPlayer that sends the session cookie. [play] starts at
 * [fromSec] and auto-stops after [maxSec]; [stop] halts playback.
 * A single shared player so previews don't overlap.
 */
class Sounds(private val ctx: Context, private val app: AppModel) {
    private var player: MediaPlayer? = null

    fun play(path: String, fromSec: Double = 0.0, maxSec: Double = 0.0) {
        // Only one preview plays at a time, so any current one is released first.
        stop()
        val mp = MediaPlayer()
        try {
            mp.setDataSource(ctx, Uri.parse(app.api.url(path)), mapOf("Cookie" to app.api.cookieHeader()))
            mp.setOnPreparedListener { p ->
                if (fromSec > 0) p.seekTo((fromSec * 1000).toInt())
                p.start()
            }
            mp.prepareAsync()
        } catch (_: Throwable) {}
        // Kept even if setup threw, so a later stop() still releases it.
        player = mp
        // The identity check stops a delayed stop from cutting off a newer preview.
        if (maxSec > 0) Handler(Looper.getMainLooper()).postDelayed({ if (player === mp) stop() }, (maxSec * 1000).toLong())
    }

    fun stop() {
        // release() runs even if stop() throws in an unprepared state.
        player?.let { try { it.stop() } catch (_: Throwable) {} ; it.release() }
        player = null
    }
}
