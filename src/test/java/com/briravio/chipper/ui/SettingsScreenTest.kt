/*
 * Drives the Settings screen under Robolectric with an activity-backed compose rule, so activity
 * results and service starts can be checked. open() writes files into a StandIns data folder,
 * creating parent folders, signs a model in, shows the screen and opens one group. Tests then act
 * and wait for the laptop's files or the model's prefs to change. The last test renders SettingRow
 * alone to check how a slider value is snapped and typed before it is saved.
 */
package com.briravio.chipper.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.briravio.chipper.AppModel
import com.briravio.chipper.StandIns
import com.briravio.chipper.net.ListenService
import java.io.ByteArrayInputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * An activity rule, needed to read the started activity and feed its result back.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Matches any node that takes a SetProgress action, which here means the sliders.
     */
    private val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)

    /** The screen against a fresh stand-in laptop, with [files] (path to text) in its data folder, opened on [group]. */
    private fun open(s: StandIns, group: String, vararg files: Pair<String, String>): AppModel {
        files.forEach { (p, t) -> File(s.data, p).apply { parentFile?.mkdirs() }.writeText(t) }
        val model = s.model(signIn = true)
        rule.setContent {
            CompositionLocalProvider(LocalToast provides Toaster(remember { SnackbarHostState() }, rememberCoroutineScope())) {
                SettingsScreen(model, onSignOut = {})
            }
        }
        click(group)
        return model
    }
    /**
     * Scrolls first, since group rows and buttons can lie below the visible area.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(15_000) { shown(text) }
    private fun until(cond: () -> Boolean) = rule.waitUntil(15_000, cond)
    /**
     * Reads settings from config.json in the data folder, as the laptop stored them.
     */
    private fun settings(s: StandIns) = JSONObject(File(s.data, "config.json").readText()).getJSONObject("settings")

    @Test fun aBoolANumberAndAChoiceAreStoredOnTheLaptopAtOnce() = StandIns().use { s ->
        open(s, "Clipping", "config.json" to """{"settings": {"auto_extend": false, "min": 4, "rec_quality": "best"}}""")
        // The quality choice shows its label once the settings have loaded.
        waitFor("Best (1080p60)")
        // Rows whose key the laptop lacks are left out.
        assertFalse(shown("Trim to full sentences"))
        // The only switch in this group is auto_extend, which flips from false to true.
        rule.onNode(isToggleable()).performClick()
        // Sets min to 10.
        rule.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        click("Best (1080p60)")
        click("720p")
        // The choice is changed last, so the other two values are read only after it lands.
        until { settings(s).opt("rec_quality") == "720" }
        val got = settings(s)
        assertEquals(true, got.get("auto_extend"))
        // A whole number is stored as an Int.
        assertEquals(10, got.get("min"))
    }

    @Test fun theAccountsCardListsTheLaptopsAccountsByPlatform() = StandIns().use { s ->
        open(s, "Social accounts", "accounts.json" to """{"youtube": {"channels": [{"id": "c1", "title": "Main channel"}]},
            "instagram": {"accounts": [{"id": "i1", "username": "clipsdaily"}]}, "tiktok": {"accounts": [{"id": "t1", "name": "Clips TT"}]}}""")
        waitFor("Main channel")
        assertTrue(shown("@clipsdaily"))
        // TikTok accounts show their name with an @, the same way usernames are shown.
        assertTrue(shown("@Clips TT"))
        assertTrue(shown("Not connected"))   // Facebook
    }

    @Test fun theAlertsSwitchStopsAndStartsTheListenService() = StandIns().use { s ->
        val model = open(s, "Remote access")
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The first switch in Remote access is the alerts switch: off clears prefs.listen and
        // stops ListenService, and on sets it and starts the service again.
        rule.onAllNodes(isToggleable())[0].performClick()
        assertFalse(model.api.prefs.listen)
        // Robolectric records the stop and start requests on the application.
        assertEquals(ListenService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        rule.onAllNodes(isToggleable())[0].performClick()
        assertTrue(model.api.prefs.listen)
        assertEquals(ListenService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test fun restartIsPostedOnlyOnceConfirmed() = StandIns().use { s ->
        open(s, "Remote access")
        val state = File(s.data, "state.json")
        click("Restart")
        waitFor("Restart Chipper on the laptop?")
        // Nothing is posted while the dialog is open.
        assertFalse(state.exists() && state.readText().contains("restarted"))
        // Both the row and the dialog say Restart; the ancestor match picks the dialog's button.
        rule.onNode(hasText("Restart") and hasAnyAncestor(isDialog())).performClick()
        until { state.exists() && state.readText().contains("restarted") }
    }

    @Test fun selectedFilesAreDeletedAfterConfirming() = StandIns().use { s ->
        open(s, "Files", "uploads/images/a.png" to "a", "uploads/images/b.png" to "b")
        waitFor("a.png")
        click("a.png")
        // The button label counts the selection.
        click("Delete 1")
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        until { !shown("a.png") }
        assertFalse(File(s.data, "uploads/images/a.png").exists())
        // The unselected file stays.
        assertTrue(File(s.data, "uploads/images/b.png").exists())
    }

    @Test fun removeDuplicatesKeepsOneCopyOfEachFile() = StandIns().use { s ->
        open(s, "Files", "uploads/images/a.png" to "same", "assets/old.png" to "same", "uploads/images/b.png" to "b")
        // Two files with the same contents are marked as copies.
        waitFor("copy")
        click("Remove duplicates")
        until { !shown("copy") }
        // Either copy may be the one kept, so the count is checked rather than a path.
        assertEquals(1, listOf("uploads/images/a.png", "assets/old.png").count { File(s.data, it).exists() })
        assertTrue(File(s.data, "uploads/images/b.png").exists())
    }

    @Test fun aFilePickedOnThePhoneIsUploadedAndListed() = StandIns().use { s ->
        open(s, "Files")
        waitFor("Nothing here yet.")
        click("Upload from phone")
        // The shadow records the picker request and can deliver its result.
        val activity = shadowOf(rule.activity)
        val asked = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, asked.action)
        val uri = Uri.parse("content://phone/notes.txt")
        // The content resolver returns these bytes for the picked uri.
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream("hello".toByteArray()))
        // The result is delivered on the UI thread.
        rule.runOnUiThread { activity.receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri)) }
        // A .txt file lands under uploads/other.
        until { File(s.data, "uploads/other/notes.txt").exists() }
        click("Other files")
        waitFor("notes.txt")
    }

    @Test fun aNumberIsSavedWholeForWholeStepsElseWithItsFraction() {
        val saved = mutableListOf<Any>()
        rule.setContent {
            Column {
                // Step 5 over the range 0 to 100.
                SettingRow(Setting.Num("a", "A", 0f, 100f, 5f), JSONObject()) { saved += it }
                SettingRow(Setting.Num("b", "B", 1.5f, 6f, 0.1f), JSONObject()) { saved += it }
            }
        }
        // 42 snaps to the nearest step, 40, and a whole step saves an Int.
        rule.onAllNodes(slider)[0].performSemanticsAction(SemanticsActions.SetProgress) { it(42f) }
        // 2.46 from 1.5 in steps of 0.1 is 9.6 steps, which rounds to 10 and gives 2.5, saved as a
        // Double with its fraction.
        rule.onAllNodes(slider)[1].performSemanticsAction(SemanticsActions.SetProgress) { it(2.46f) }
        assertEquals(40, saved[0])
        assertEquals(2.5, saved[1] as Double, 1e-4)
    }
}
