/*
 * Tests AppModel.check for three link setups: a running laptop reached only through the manual
 * link, no link at all, and a link to a port where nothing listens. Each test asserts the
 * resulting link state together with signedIn or the note shown to the user.
 */
package com.briravio.chipper

import androidx.test.core.app.ApplicationProvider
import com.briravio.chipper.net.Api
import com.briravio.chipper.net.Prefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppModelTest {
    /**
     * use() closes StandIns when the test ends, which stops its processes and deletes its data
     * folder.
     */
    @Test fun checkReachesTheLaptopThroughTheManualLinkAndReadsTheSession() = StandIns().use { s ->
        val model = s.model()
        // s.model() set both base and manualBase, so clearing base forces check to reach the
        // laptop through manualBase; the next assertion expects base to be filled with the
        // laptop's link again.
        model.api.prefs.base = ""
        runBlocking { model.check() }
        assertEquals(Link.ONLINE, model.link)
        assertEquals(s.laptop, model.api.prefs.base)
        assertFalse(model.signedIn)

        // After logging in, a second check must read the session and turn signedIn to true.
        runBlocking { model.api.login(s.password); model.check() }
        assertTrue(model.signedIn)
    }

    @Test fun checkWithoutAnyLinkAsksForSetup() {
        // No link is written to these prefs, so check has nothing to reach.
        val model = AppModel(Api(Prefs(ApplicationProvider.getApplicationContext())))
        runBlocking { model.check() }
        assertEquals(Link.OFFLINE, model.link)
        assertEquals("Add your laptop's link once to get started.", model.note)
    }

    @Test fun checkWithALinkThatDoesNotAnswerSaysSo() {
        val prefs = Prefs(ApplicationProvider.getApplicationContext())
        // A port that was free a moment ago: nothing answers there.
        prefs.manualBase = "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort }
        val model = AppModel(Api(prefs))
        // Set beforehand so the test shows that an unreachable link clears signedIn.
        model.signedIn = true
        runBlocking { model.check() }
        assertEquals(Link.OFFLINE, model.link)
        assertFalse(model.signedIn)
        assertTrue(model.note.startsWith("Chipper is not answering."))
    }
}
