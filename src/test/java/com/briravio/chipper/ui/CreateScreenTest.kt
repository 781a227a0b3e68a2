/*
 * Drives the Create screen and the embedded auto-clip screen in Compose UI tests under
 * Robolectric, each against a StandIns data folder and a signed-in AppModel. A test first seeds
 * JSON files or posts to the model's api. It then sets the content inside a LocalToast provider,
 * acts on semantics nodes, and waits for visible text before reading results back through the api
 * or the data folder. Each wait polls the semantics tree, so a step that changes laptop state is
 * followed by a wait before any assertion reads that state.
 */
package com.briravio.chipper.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.briravio.chipper.AppModel
import com.briravio.chipper.StandIns
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files

/** The Create tab against the stand-in laptop: live slots, a video, auto-clip and its channels. */
@RunWith(RobolectricTestRunner::class)
class CreateScreenTest {
    @get:Rule val rule = createComposeRule()

    private val channelLink = "https://www.youtube.com/@somebody"
    /**
     * Shares channelLink with the watch/add calls, so the key in channel_videos.json matches the
     * channel the tests start watching.
     */
    private val uploads = "channel_videos.json" to """{"$channelLink": [{"title": "Big news", "url": "https://youtu.be/v1"}]}"""

    /** Stand-ins whose data folder holds [files], and a signed-in model pointed at them. */
    private fun standIns(vararg files: Pair<String, String>) = StandIns(data =
        Files.createTempDirectory("chipper-data").toFile().also { d -> files.forEach { (n, t) -> File(d, n).writeText(t) } })

    /**
     * The screens under test read LocalToast, so content is wrapped in a provider built from a
     * fresh snackbar state and the composition's own coroutine scope.
     */
    private fun show(content: @Composable () -> Unit) = rule.setContent {
        CompositionLocalProvider(LocalToast provides Toaster(SnackbarHostState(), rememberCoroutineScope()), content = content)
    }

    /**
     * Matches merged text; sub allows a substring match, used where a line carries a changing tail
     * such as a countdown.
     */
    private fun shown(text: String, sub: Boolean = false) = rule.onAllNodesWithText(text, sub).fetchSemanticsNodes().isNotEmpty()
    /**
     * Blocks until the text appears and fails after ms, 15 s by default, which leaves room for the
     * laptop round trips.
     */
    private fun waitFor(text: String, sub: Boolean = false, ms: Long = 15_000) = rule.waitUntil(ms) { shown(text, sub) }
    /**
     * Posts straight to the laptop outside the UI and blocks the test thread, so state is set up
     * before or while a screen is shown.
     */
    private fun watch(model: AppModel, path: String, body: JSONObject = JSONObject()) = runBlocking { model.api.post(path, body) }
    /**
     * Reads the laptop's whole state object; the tests take jobs and watch.queue from it.
     */
    private fun laptopState(model: AppModel) = runBlocking { model.api.get("/api/state") }

    @Test fun startsALiveSlotWithItsTemplate() = standIns("templates.json" to """["Gaming", "Talk"]""").use { s ->
        val model = s.model(signIn = true)
        show { CreateScreen(model, "live") }
        waitFor("Paste a live link to start")
        rule.onNode(hasSetTextAction()).performTextInput("https://www.twitch.tv/somebody")
        // The template picker starts on None; Talk comes from templates.json, and the job's
        // template field is checked against it below.
        rule.onNodeWithText("Template: None").performClick()
        rule.onNodeWithText("Talk").performClick()
        rule.onNodeWithContentDescription("Start").performClick()
        // Waits for the summary before reading state, so the start post has reached the laptop.
        waitFor("1 recording")
        val job = laptopState(model).getJSONArray("jobs").getJSONObject(0)
        // Slot 1 is the first free slot, and the job keeps the typed link and the chosen template.
        assertEquals(listOf(1, "https://www.twitch.tv/somebody", "Talk"), listOf(job["slot"], job["url"], job["template"]))
        // Every slot is busy now, so a field for the next one is offered.
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        assertTrue(shown("Recording \u00b7 0 clips"))
    }

    /**
     * Runs this test on a tall portrait screen.
     */
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @Test fun stopsARunningLiveJob() = standIns().use { s ->
        val model = s.model(signIn = true)
        // The job is started through the api before the screen exists, so the screen must pick it
        // up on its first state read.
        watch(model, "/api/start", JSONObject().put("slot", 1).put("url", "https://www.twitch.tv/somebody"))
        show { CreateScreen(model, "live") }
        waitFor("1 recording")
        rule.onNodeWithContentDescription("Stop").performClick()
        // The Stop button goes away once the job has left the running states; only then is the
        // job's state read from the laptop.
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Stop").fetchSemanticsNodes().isEmpty() }
        assertEquals("stopped", laptopState(model).getJSONArray("jobs").getJSONObject(0).getString("state"))
    }

    @Test fun clipsAVideoForACampaignBusyInTheActivityBarThenDone() = standIns(
        "campaigns.json" to """{"mine": [{"id": "c1", "name": "Energy drink", "brief": "Show the can", "length": "45"}]}""").use { s ->
        val model = s.model(signIn = true)
        show { CreateScreen(model, "video") }
        waitFor("Campaign: None")
        rule.onNode(hasSetTextAction()).performTextInput("https://youtu.be/abc123")
        // Two presses of Fewer clips set the count that yields the three clips checked at the end.
        repeat(2) { rule.onNodeWithContentDescription("Fewer clips").performClick() }
        rule.onNodeWithText("Campaign: None").performClick()
        rule.onNodeWithText("Energy drink").performClick()
        // The button sits below the pickers, so it is scrolled into view first.
        rule.onNodeWithText("Start clipping").performScrollTo().performClick()
        waitFor("Its progress is in the bar at the bottom.")
        // The card and the activity bar both name the video.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("abc123").fetchSemanticsNodes().size == 2 }
        waitFor("Done: 3 clips. Find them in Clips.")
        // Clip names are the video id with a 1-based index, read from clips.json in the data
        // folder.
        val clips = JSONArray(File(s.data, "clips.json").readText())
        assertEquals(listOf("abc123_1", "abc123_2", "abc123_3"), (0 until 3).map { clips.getJSONObject(it).getString("name") })
        // The campaign's length of "45" becomes each clip's duration.
        assertEquals(45, clips.getJSONObject(0).getInt("duration"))
    }

    @Test fun switchesAutoClipOnAndChecksNow() = standIns(uploads).use { s ->
        val model = s.model(signIn = true)
        // The channel is watched before the screen opens, while auto-clip itself starts switched
        // off.
        watch(model, "/api/watch/add", JSONObject().put("channel", channelLink))
        var toChannels = false
        // The trailing lambda leads to the channel list; the flag records that it was called.
        show { CreateScreen(model, "auto") { toChannels = true } }
        waitFor("Auto-clip is paused")
        // The only toggleable node is the auto-clip switch; turning it on makes the status line
        // show a countdown.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        // Uses a substring match because the countdown value keeps changing.
        waitFor("Next check in", sub = true)
        rule.onNodeWithText("Watched channels (1)").performScrollTo().performClick()
        assertTrue(toChannels)
        // Check now reads channel_videos.json, where the watched channel has one upload.
        rule.onNodeWithContentDescription("Check now").performClick()
        // The new upload is queued, and the next state poll floats it in the activity bar.
        waitFor("1 video waiting")
    }

    /**
     * Runs each setup post in order, then shows the auto-clip screen on its channels view, and
     * returns the model for later api reads.
     */
    private fun channels(s: StandIns, vararg setup: Pair<String, JSONObject>): AppModel {
        val model = s.model(signIn = true)
        setup.forEach { (path, body) -> watch(model, path, body) }
        // Embedded, the screen leaves the scrolling to its host.
        show { Column(Modifier.verticalScroll(rememberScrollState())) { AutoClipScreen(model, true, "channels") } }
        return model
    }

    @Test fun addsAChannel() = standIns().use { s ->
        channels(s)
        waitFor("No channels yet", sub = true)
        rule.onNode(hasSetTextAction()).performTextInput(channelLink)
        rule.onNodeWithText("Start watching").performClick()
        // The channel is listed by the last part of its link and has had no check yet.
        waitFor("somebody")
        assertTrue(shown("Waiting for the first check"))
    }

    @Test fun changesAChannelSetting() = standIns().use { s ->
        val model = channels(s, "/api/watch/add" to JSONObject().put("channel", channelLink))
        waitFor("somebody")
        rule.onNodeWithText("\u2699").performClick()
        waitFor("Clips per video")
        // Index 1 is the second plus on the sheet; the wait polls /api/watch until the channel's
        // clips value reads 6.
        rule.onAllNodesWithText("+")[1].performClick()
        rule.waitUntil(5_000) { runBlocking { model.api.get("/api/watch") }.getJSONArray("channels").getJSONObject(0).getInt("clips") == 6 }
    }

    @Test fun removesAChannelAfterTheConfirm() = standIns().use { s ->
        val model = channels(s, "/api/watch/add" to JSONObject().put("channel", channelLink))
        waitFor("somebody")
        rule.onNodeWithText("\u2699").performClick()
        // Delete asks first; nothing is removed until Yes is pressed.
        rule.onNodeWithText("Delete").performScrollTo().performClick()
        rule.onNodeWithText("Yes").performClick()
        waitFor("No channels yet", sub = true)
        // The list is empty on the laptop, not only on screen.
        assertEquals(0, runBlocking { model.api.get("/api/watch") }.getJSONArray("channels").length())
    }

    @Test fun unqueuesAWaitingVideo() = standIns(uploads).use { s ->
        val model = channels(s, "/api/watch/add" to JSONObject().put("channel", channelLink),
            "/api/watch/check" to JSONObject())
        // The check post queued Big news from channel_videos.json before the screen opened.
        waitFor("Big news")
        rule.onNodeWithText("\u00d7").performScrollTo().performClick()
        rule.waitUntil(5_000) { !shown("Big news") }
        // The queue lives under watch in the laptop state.
        assertEquals(0, laptopState(model).getJSONObject("watch").getJSONArray("queue").length())
    }

    /** running() leaves idle, error, stopped, done and no state out, and counts unknown states in; VOD_BUSY counts a queued video busy. */
    @Test fun runningJobsAndABusyVideoAreSplitFromTheRest() {
        // Three states count as running (recording, uploading and the unknown live), and six do
        // not, including the empty and null states.
        val states = listOf("recording", "uploading", "live", "error", "stopped", "done", "idle", "", null)
        val jobs = JSONArray(states.mapIndexed { i, st -> JSONObject().put("slot", i + 1).put("name", "Job ${i + 1}").put("state", st) })
        // A queued video with a message: VOD_BUSY counts it busy, and its message is shown.
        val state = JSONObject().put("jobs", jobs).put("vod", JSONObject().put("state", "queued").put("msg", "In line"))
            .put("watch", JSONObject()).put("queue", 0)
        // state.json is written before the model is made, so the first state read already sees all
        // nine jobs.
        standIns("state.json" to state.toString()).use { s ->
            val model = s.model(signIn = true)
            // Opened on its default tab.
            show { CreateScreen(model) }
            // The three running jobs give this summary.
            waitFor("3 recording")
            assertTrue(shown("In line"))
            // Three live jobs and the video float in the bar.
            assertTrue(shown("3 more running"))
            rule.onNodeWithText("Live streams").performClick()
            // The activity bar floats over the bottom, so the tap goes to the row itself.
            rule.onNodeWithText("Earlier streams (6)").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
            // Job 9 has the null state and is the last of the six earlier streams.
            waitFor("Job 9")
        }
    }

    /** Paused beats checking, checking beats the countdown (m:ss), and a due check shows nothing. */
    @Test fun theAutoClipLineTellsWhatComesNext() {
        // A model with no laptop, because the content composable is fed its watch state directly.
        val model = AppModel(com.briravio.chipper.net.Api(com.briravio.chipper.net.Prefs(
            androidx.test.core.app.ApplicationProvider.getApplicationContext())))
        show {
            // Seconds since the epoch, the unit that next_check uses.
            val now = System.currentTimeMillis() / 1000.0
            val scope = rememberCoroutineScope()
            Column {
                // Four states in order: paused, checking, 125.5 s ahead, and 5 s overdue.
                listOf(JSONObject().put("enabled", false).put("next_check", now + 99),
                    JSONObject().put("enabled", true).put("checking", "somebody").put("next_check", now + 99),
                    JSONObject().put("enabled", true).put("next_check", now + 125.5),
                    JSONObject().put("enabled", true).put("next_check", now - 5)).forEach {
                    // Each state also goes in as the composable's own state holder, with "" and
                    // false for the other two holders.
                    AutoClipContent(true, "", it, {}, false, scope, model, LocalToast.current,
                        androidx.compose.runtime.mutableStateOf(it), androidx.compose.runtime.mutableStateOf(""),
                        androidx.compose.runtime.mutableStateOf(false))
                }
            }
        }
        assertTrue(shown("Switch on to start watching"))
        assertTrue(shown("Checking somebody\u2026"))
        // Only the third state shows a countdown: paused and checking take precedence, and the
        // overdue check shows nothing.
        assertEquals(1, rule.onAllNodesWithText("Next check in", true).fetchSemanticsNodes().size)
        // 125.5 s ahead reads as m:ss, which is 2 minutes and 5 seconds.
        assertTrue(shown("Next check in 2:05"))
    }
}
