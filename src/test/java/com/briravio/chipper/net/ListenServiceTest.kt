/*
 * Starts ListenService under Robolectric and checks how it handles messages on ntfy topic "desk".
 * A "Link" message becomes a broadcast with action com.briravio.chipper.LINK limited to the app's
 * package. Any other message becomes a notification with that message's title and text. The
 * service is destroyed in finally, so its stream stops even when an assertion fails.
 */
package com.briravio.chipper.net

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.briravio.chipper.R
import com.briravio.chipper.StandIns
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListenServiceTest {
    private fun publish(server: String, text: String, title: String) {
        val c = URL("$server/desk").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Title", title)
        c.outputStream.use { it.write(text.toByteArray()) }
        check(c.responseCode == 200)
    }

    /**
     * Polls up to 100 times, 100 ms apart, about 10 seconds in all. It returns the first non-null
     * value, or throws "timed out".
     */
    private fun <T> waitFor(get: () -> T?): T {
        repeat(100) { get()?.let { return it }; Thread.sleep(100) }
        error("timed out")
    }

    @Test fun aLinkMessageBecomesTheLinkBroadcastAndAnyOtherANotification() = StandIns().use { s ->
        s.model().api.prefs.ntfyTopic = "desk"
        val app = ApplicationProvider.getApplicationContext<Application>()
        // create() then startCommand with flags 0 and start id 1, as the system would start it.
        val service = Robolectric.buildService(ListenService::class.java).create().startCommand(0, 1)
        try {
            // The stream brings only what is sent after it opens, so the link goes out until it arrives.
            val link = waitFor {
                // Publishing inside the poll resends the link on every try until one arrives after
                // the stream is open.
                publish(s.ntfy, "new link: https://a-b.trycloudflare.com", "Link")
                shadowOf(app).broadcastIntents.toTypedArray().firstOrNull { it.action == "com.briravio.chipper.LINK" }
            }
            // The broadcast names the app's package, so only this app receives it.
            assertEquals(app.packageName, link.`package`)

            publish(s.ntfy, "Clip 3 is ready", "New clip")
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            val note = waitFor { nm.allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "New clip" } }
            assertEquals("Clip 3 is ready", note.extras.getString(Notification.EXTRA_TEXT))
            // Notifications use ic_notify as their small icon.
            assertEquals(R.drawable.ic_notify, note.smallIcon.resId)
        } finally {
            service.destroy()
        }
    }
}
