/*
 * Runs the whole app through ActivityScenario against StandIns' processes: sign-in, switching the
 * four tabs, opening a clip's editors and the web editor, where an editor toast is drawn, and
 * sign-out. signIn writes one clip into the laptop's data folder, launches, types the password,
 * waits for that clip, and then passes the scenario to the test body. Text is matched by
 * substring, each wait fails after 15 seconds, and WebViews are found by walking the activity's
 * view tree.
 */
package com.briravio.chipper

import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The whole app, as MainActivity starts it, against the stand-in laptop. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppTest {
    /**
     * An empty rule, because MainActivity sets its own content; the rule only finds and acts on
     * nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * substring = true matches text inside a longer string, such as "Laptop online" within a
     * status line.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws once 15 000 ms pass without the text, which fails the test.
     */
    private fun waitFor(text: String) = rule.waitUntil(15_000) { shown(text) }
    private fun tab(name: String) = rule.onNodeWithContentDescription(name).performClick()

    /** Launches the app with the laptop's link set, signs in with the password and waits for Home. */
    private fun signIn(s: StandIns, scenario: (ActivityScenario<MainActivity>) -> Unit) {
        // Written before launch so that the clip list has "First clip" to wait for.
        File(s.data, "clips.json").writeText("""[{"name": "c1", "status": "done", "yt_title": "First clip", "duration": 20}]""")
        // Called only to write the laptop's link and the ntfy server into prefs, which the
        // activity then reads; the returned model is not used.
        s.model()
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            waitFor("Laptop online")
            rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput(s.password)
            // More than one node may read "Connect", so the first is taken.
            rule.onAllNodesWithText("Connect")[0].performClick()
            waitFor("First clip")
            scenario(sc)
        }
    }

    @Test fun signsInAndSwitchesTheFourTabs() = StandIns().use { s ->
        signIn(s) {
            // Each pair names a tab to tap and a text that tab must show; Clips comes last, so the
            // list has to load again after the other tabs.
            for ((name, text) in listOf("Create" to "Make clips", "Discover" to "Campaigns",
                "Settings" to "Remote access", "Clips" to "First clip")) {
                tab(name); waitFor(text)
            }
        }
    }

    @Test fun opensAClipThenTheEditorsAndTheWebEditorCloses() = StandIns().use { s ->
        signIn(s) { sc ->
            rule.onNodeWithText("First clip").performClick()
            waitFor("Edit cover")
            rule.onNodeWithText("Edit").performClick()
            // Waits for the button first, because onNodeWithContentDescription fails at once when
            // no node matches.
            rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Full editor").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("Full editor").performClick()
            var web: WebView? = null
            rule.waitUntil(15_000) {
                // onActivity runs on the main thread and cannot return a value, so the WebView is
                // captured in a var and the lambda returns whether one was found.
                sc.onActivity { a -> web = a.window.decorView.webViews().firstOrNull() }; web != null
            }
            // The shadow records the last URL loaded: the laptop's link followed by #app-edit= and
            // the clip's name c1.
            assertEquals("${s.laptop}/#app-edit=c1", shadowOf(web).lastLoadedUrl)
            // The page's Done calls ChipperApp.close(), which closes the web editor.
            val app = shadowOf(web).getJavascriptInterface("ChipperApp")
            // Calls the bridge's close() by reflection, as the page's JavaScript would.
            app.javaClass.getMethod("close").invoke(app)
            rule.waitUntil(15_000) {
                var gone = false
                sc.onActivity { a -> gone = a.window.decorView.webViews().isEmpty() }; gone
            }
            // Once the web editor closes, the clip's own screen with "Edit cover" must be showing
            // again.
            waitFor("Edit cover")
        }
    }

    @Test fun aToastFromTheEditorShowsOverIt() = StandIns().use { s ->
        signIn(s) {
            rule.onNodeWithText("First clip").performClick()
            waitFor("Edit cover")
            rule.onNodeWithText("Edit").performClick()
            waitFor("Render")
            rule.onNodeWithText("Render").performClick()
            waitFor("Saved. Your laptop renders the clip")
            // useUnmergedTree finds the toast's own text node rather than a merged parent, so
            // covered() checks the toast's own bounds.
            val toast = rule.onNodeWithText("Saved. Your laptop renders the clip", useUnmergedTree = true)
            toast.assertIsDisplayed()
            // covered() climbs from the node through its ancestors, and at each level checks
            // whether any sibling drawn after that branch overlaps the node's bounds.
            assertFalse(covered(toast.fetchSemanticsNode()))
        }
    }

    @Test fun signingOutInSettingsShowsTheConnectScreen() = StandIns().use { s ->
        signIn(s) { sc ->
            tab("Settings")
            waitFor("Remote access")
            rule.onNodeWithText("Remote access").performClick()
            waitFor("Sign out")
            rule.onNodeWithText("Sign out").performScrollTo().performClick()
            waitFor("Password")
            // A new Prefs reads the stored cookie, which sign-out must have emptied.
            sc.onActivity { a -> assertEquals("", com.briravio.chipper.net.Prefs(a).cookie) }
            // The clip list must be gone along with the session.
            assertFalse(shown("First clip"))
        }
    }
}

/** Whether a node drawn after [n] lies over it. */
private fun covered(n: SemanticsNode): Boolean = generateSequence(n) { it.parent }.zipWithNext().any { (child, parent) ->
    parent.children.dropWhile { it.id != child.id }.drop(1).any { it.boundsInRoot.overlaps(n.boundsInRoot) }
}

/**
 * Depth-first walk that collects every WebView under this view, in child order; it does not
 * descend into a WebView's own children.
 */
private fun android.view.View.webViews(): List<WebView> = when (this) {
    is WebView -> listOf(this)
    is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).webViews() }
    else -> emptyList()
}
