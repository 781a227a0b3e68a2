package com.briravio.chipper.net

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.briravio.chipper.R
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Instant alerts: follows the ntfy topic while one is set. A message with the laptop's new link
 * makes Root check again; any other message becomes a notification.
 */
class ListenService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    @Volatile private var call: Call? = null
    private var next = 1

    // ntfy sends a keepalive line every 45 s or so; a longer silence means the stream is dead.
    private val client = OkHttpClient.Builder().readTimeout(90, TimeUnit.SECONDS).build()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationManagerCompat.from(this)
            .createNotificationChannel(NotificationChannel(CHANNEL, "Alerts from the laptop", NotificationManager.IMPORTANCE_DEFAULT))
        ServiceCompat.startForeground(this, 1, note("Chipper", "Listening for alerts from the laptop").setSilent(true).build(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        if (job?.isActive != true) job = scope.launch { follow() }
        return START_STICKY
    }

    // Android 15 lets a data-sync service run 6 hours a day; past that it must stop or the app is ended.
    override fun onTimeout(startId: Int, fgsType: Int) = stopSelf()

    override fun onDestroy() {
        scope.cancel()
        call?.cancel()
    }

    /** Reads the topic's stream line by line, and opens it again after a break. */
    private suspend fun follow() {
        val prefs = Prefs(this)
        while (prefs.ntfyTopic.isNotEmpty()) {
            val url = "${prefs.ntfyServer}/${prefs.ntfyTopic}/json".toHttpUrlOrNull() ?: break
            try {
                client.newCall(Request.Builder().url(url).build()).also { call = it }.execute().use { r ->
                    val src = r.body!!.source()
                    while (true) {
                        val line = src.readUtf8Line() ?: break
                        val ev = try { JSONObject(line) } catch (_: Exception) { continue }
                        if (ev.optString("event") == "message") handle(ev)
                    }
                }
            } catch (_: Exception) { }
            delay(5000)
        }
        stopSelf()
    }

    private fun handle(ev: JSONObject) {
        // Only this app's receiver (Root) gets the link; it finds the link again through Finder.
        if (Finder.linkOf(ev) != null) sendBroadcast(Intent("com.briravio.chipper.LINK").setPackage(packageName))
        else NotificationManagerCompat.from(this)
            .notify(++next, note(ev.optString("title"), ev.optString("message")).build())
    }

    private fun note(title: String, text: String) =
        NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_notify).setContentTitle(title).setContentText(text)

    companion object {
        private const val CHANNEL = "alerts"

        /** Starts listening, unless the user switched instant alerts off in Settings. */
        fun start(ctx: Context) {
            if (Prefs(ctx).listen) ContextCompat.startForegroundService(ctx, Intent(ctx, ListenService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, ListenService::class.java))
        }
    }
}
