/*
 * Checks Finder.latestLink, which reads the messages on the ntfy topic set in prefs and returns
 * the link it takes from them. The publish helper posts plain text with optional Title and Click
 * headers. The test adds messages one at a time and asserts which link is returned after each.
 */
package com.briravio.chipper.net

import com.briravio.chipper.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class FinderTest {
    /**
     * Title and Click headers are sent only when given. check throws unless the server answers
     * 200.
     */
    private fun publish(server: String, topic: String, text: String, title: String = "", click: String = "") {
        val c = URL("$server/$topic").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        if (title.isNotEmpty()) c.setRequestProperty("Title", title)
        if (click.isNotEmpty()) c.setRequestProperty("Click", click)
        c.outputStream.use { it.write(text.toByteArray()) }
        check(c.responseCode == 200)
    }

    @Test fun latestLinkTakesTheNewestLinkOfEachKind() = StandIns(topic = "desk").use { s ->
        val api = s.model().api
        api.prefs.ntfyTopic = "desk"
        // The laptop's own "online" note has a plain http click, which is not taken.
        runBlocking { assertNull(Finder.latestLink(api)) }

        publish(s.ntfy, "desk", "tunnel up", click = "https://a-b.trycloudflare.com/")
        // The returned link has its trailing slash removed.
        runBlocking { assertEquals("https://a-b.trycloudflare.com", Finder.latestLink(api)) }

        publish(s.ntfy, "desk", "reach it", title = "Chipper is ONLINE", click = "https://home.example.net")
        // An https click on a titled ONLINE note replaces the earlier tunnel link.
        runBlocking { assertEquals("https://home.example.net", Finder.latestLink(api)) }

        publish(s.ntfy, "desk", "new link: https://c-d-e.trycloudflare.com/x", title = "Link")
        publish(s.ntfy, "desk", "a clip is ready", title = "Clip", click = "https://home.example.net/clips")
        // A link written in the body of a "Link" message is taken without its path. The later clip
        // note's click is not taken.
        runBlocking { assertEquals("https://c-d-e.trycloudflare.com", Finder.latestLink(api)) }

        api.prefs.ntfyTopic = "other"
        // Another topic has no messages, so no link comes back.
        runBlocking { assertNull(Finder.latestLink(api)) }
    }
}
