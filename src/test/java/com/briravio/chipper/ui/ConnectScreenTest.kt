/*
 * Tests the two paths through ConnectScreen. One is signing in with a password, using the first
 * Connect button. The other is reaching the laptop through a typed link, using the link card's
 * Connect. `home` records calls to onHome. Each test builds its own StandIns and model and checks
 * the saved prefs afterwards.
 */
package com.briravio.chipper.ui

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.briravio.chipper.AppModel
import com.briravio.chipper.StandIns
import com.briravio.chipper.net.ListenService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectScreenTest {
    @get:Rule val rule = createComposeRule()
    private var home = false

    private fun show(model: AppModel) = rule.setContent { ConnectScreen(model, onHome = { home = true }) }
    /**
     * Types into the editable field whose text contains `label`.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(text)
    /**
     * Waits up to 15 seconds for any node containing `text`.
     */
    private fun waitFor(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    // The sign-in button comes first, the link card's Connect second.
    private fun signIn() = rule.onAllNodesWithText("Connect")[0].performClick()
    private fun connect() = rule.onAllNodesWithText("Connect")[1].performScrollTo().performClick()

    @Test fun connectWithATypedLinkReachesTheLaptopAndSavesIt() = StandIns().use { s ->
        val model = s.model()
        val p = model.api.prefs
        // Both links are cleared, so only the typed one can be used.
        p.manualBase = ""; p.base = ""
        show(model)
        type("Laptop link", "${s.laptop}/ ")
        type("ntfy topic", "desk")
        connect()
        waitFor("Laptop online")
        // The typed text is kept as entered, with its trailing "/ ", while base holds it trimmed
        // to the laptop address.
        assertEquals("${s.laptop}/ ", p.manualBase)
        assertEquals(s.laptop, p.base)
        assertEquals("desk", p.ntfyTopic)
    }

    @Test fun aStillValidSessionGoesHomeWithoutThePassword() = StandIns().use { s ->
        val model = s.model(signIn = true)
        // The model is marked signed out while its session cookie stays valid, so Connect finds
        // the session.
        model.signedIn = false
        show(model)
        connect()
        waitFor("still signed in")
        // Tapping the "still signed in" notice goes home without a password.
        rule.onNodeWithText("still signed in", substring = true).performClick()
        assertTrue(home)
    }

    @Test fun aWrongPasswordShowsWhyAndStays() = StandIns().use { s ->
        show(s.model())
        type("Password", "nope")
        signIn()
        waitFor("Wrong password.")
        assertFalse(home)
    }

    @Test fun theRightPasswordGoesHomeWithTheLaptopsTopicAndStartsAlerts() = StandIns(topic = "desk").use { s ->
        val model = s.model()
        val p = model.api.prefs
        // A different ntfy server is set first, so the check below shows that sign-in replaces it
        // with the laptop's own server.
        p.ntfyServer = "http://127.0.0.1:1"
        show(model)
        type("Password", s.password)
        signIn()
        rule.waitUntil(15_000) { home }
        assertTrue(model.signedIn)
        assertEquals("desk", p.ntfyTopic)
        assertEquals(s.ntfy, p.ntfyServer)
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A successful sign-in starts ListenService.
        assertEquals(ListenService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
