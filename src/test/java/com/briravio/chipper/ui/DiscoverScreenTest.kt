/*
 * Tests the Discover screen under Robolectric: the video feed and its two sort orders, clip
 * requests from feed entries, the channel view, and the campaign board with saved campaigns. Most
 * tests write JSON into a StandIns data folder through open(), which also stores the signed-in
 * model in the field that laptop() reads, so laptop() can only be used after open(). The
 * formatting tests use cached() instead, which preloads a model that has no laptop. The screen
 * polls on the test clock, so waitPolled moves that clock forward one second per check.
 */
package com.briravio.chipper.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.briravio.chipper.AppModel
import com.briravio.chipper.StandIns
import com.briravio.chipper.net.Api
import com.briravio.chipper.net.Prefs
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

/** The Discover tab: the YouTube feed, clipping from it, "By channel", and the campaign board. */
@RunWith(RobolectricTestRunner::class)
class DiscoverScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Taken when the test instance is built, in epoch seconds; feed ages are counted back from it.
     */
    private val now = System.currentTimeMillis() / 1000.0
    /**
     * A feed entry published age seconds before now, with fixed views and the given per_day rate.
     */
    private fun video(id: String, perDay: Long, age: Double) = JSONObject().put("id", id).put("title", "Video $id")
        .put("channel", "Chan").put("views", 1000).put("per_day", perDay).put("published", now - age)
    /**
     * Checked 7500 s ago, which reads as 2h. The videos differ so that Hot and New disagree: old
     * has the high per-day rate, new is 600 s old, and undated has no published time.
     */
    private val feed = JSONObject().put("checked", now - 7500)
        .put("live", JSONArray().put(JSONObject().put("id", "L1").put("title", "Live show").put("channel", "Chan")))
        .put("videos", JSONArray().put(video("old", 5000, 5 * 86400.0)).put(video("new", 10, 600.0))
            .put(video("undated", 1, 0.0).apply { remove("published") }))
    /**
     * A board row whose url is built from its title.
     */
    private fun row(title: String, kind: String, amount: Double) = JSONObject().put("url", "https://camp.example/$title")
        .put("title", title).put("kind", kind).put("amount", amount)

    /**
     * Set by the screen's start callback and by the callback for the opening view, so tests can
     * check that each one fired.
     */
    private var started = false
    private var startUsed = false

    /** The Discover screen on [model], opened on [startView], with a snackbar for the toasts. */
    private fun show(model: AppModel, startView: String? = null) = rule.setContent {
        // The snackbar host sits beside the screen, so toast text is in the tree for shown().
        val host = remember { SnackbarHostState() }
        CompositionLocalProvider(LocalToast provides Toaster(host, rememberCoroutineScope())) {
            DiscoverScreen(model, { started = true }, startView) { startUsed = true }
            SnackbarHost(host)
        }
    }

    private lateinit var model: AppModel

    /** Stand-ins whose data folder holds [files], shown signed in. */
    private fun open(vararg files: Pair<String, Any>) = StandIns().also { s ->
        files.forEach { (n, t) -> File(s.data, n).writeText(t.toString()) }
        // Kept in the field so that laptop() reaches this laptop.
        model = s.model(signIn = true)
        show(model)
    }

    /** A model with no laptop whose cache holds [path]'s answer, shown. */
    private fun cached(path: String, answer: JSONObject) {
        val model = AppModel(Api(Prefs(ApplicationProvider.getApplicationContext())))
        // Seeded under the exact api path the screen reads; this local model is never stored in
        // the field, so laptop() is not used with it.
        model.cache[path] = answer
        show(model)
    }

    /**
     * Substring match over merged text, since most lines join several values.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(15_000) { shown(text) }
    // The screens poll on the test clock, a frame per check in waitUntil: push it on a second a check.
    private fun waitPolled(text: String) = rule.waitUntil(15_000) { shown(text) || false.also { rule.mainClock.advanceTimeBy(1_000) } }
    /**
     * Vertical position in the root, used to compare list order.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    // Read through the laptop, which writes its files under its lock.
    private fun laptop(path: String) = runBlocking { model.api.get(path) }

    // The only clickable without text or description: the refresh (open tab) or add (saved tab) button.
    private fun iconButton() = rule.onNode(hasClickAction() and !hasText("", substring = true))

    @Test fun showsTheFeedSortedHotOrNewAndRefreshes() = open("youtube.json" to feed).use {
        // 7500 s is about 2.08 hours, shown as whole hours.
        waitFor("Updated 2h ago")
        assertTrue(shown("Live show"))
        // Hot is the first order, and old's 5000 a day outranks new's 10.
        assertTrue(top("Video old") < top("Video new"))
        click("New")
        // New orders by publish time, newest first, with the undated video last.
        assertTrue(top("Video new") < top("Video old") && top("Video old") < top("Video undated"))
        rule.onNodeWithContentDescription("Refresh").performClick()
        waitFor("Checking channels")
        // A refresh resets the checked time to now.
        waitPolled("Updated 0 min ago")
    }

    @Test fun clipsAVideoAndALiveStreamThenAsksForClips() = open("youtube.json" to feed).use { s ->
        waitFor("Video new")
        // The first Clip it belongs to Video old, which is on top in Hot order.
        rule.onAllNodesWithText("Clip it").onFirst().performScrollTo().performClick()
        // The request names a file under media in the data folder: the video id with the suffix
        // _1.
        waitFor("Clip requested: ${File(s.data, "media/old_1.mp4").path}")
        assertTrue(started)
        rule.onNodeWithText("Clip live").performScrollTo().performClick()
        waitFor("Live clip requested: ${File(s.data, "media/L1_1.mp4").path}")
        val clips = laptop("/api/clips").getJSONArray("clips")
        // The live clip has an empty yt_title.
        assertEquals(listOf("old_1" to "Video old", "L1_1" to ""),
            (0 until 2).map { clips.getJSONObject(it).let { c -> c.getString("name") to c.getString("yt_title") } })
    }

    @Test fun opensOnByChannelWhenAsked() = StandIns().use { s ->
        show(s.model(signIn = true), "channels")
        waitFor("No channels yet")
        assertTrue(startUsed)
    }

    @Test fun refreshesTheCampaignBoard() = open("campaign_sites.json" to JSONObject()
        .put("rows", JSONArray().put(row("Energy", "rate", 2.0).put("organizer", "Brand")))
        .put("platforms", JSONArray().put(JSONObject().put("name", "Clip site").put("pays", "$1 per 1K").put("url", "https://clips.example")))).use {
        click("Campaigns")
        // The board starts empty; the sites file shows up only after the refresh below.
        waitFor("No open campaigns found")
        iconButton().performClick()
        waitPolled("Energy")
        // A rate of 2.0 drops its decimal, the organizer follows it, and the platforms list
        // appears below.
        assertTrue(shown("$2 per 1K views · Brand") && shown("More places to find campaigns") && shown("Clip site"))
    }

    @Test fun savesThenUnsavesACampaign() = open("campaigns.json" to JSONObject()
        .put("board", JSONObject().put("rows", JSONArray().put(row("Energy", "rate", 2.5))))).use {
        click("Campaigns")
        waitFor("Energy")
        rule.onNodeWithContentDescription("Save this campaign").performClick()
        waitFor("Saved (1)")
        val mine = laptop("/api/campaigns").getJSONArray("mine").getJSONObject(0)
        // Saving turns the 2.5 rate into the text $2.5/1K on the saved copy.
        assertEquals(listOf("Energy", "$2.5/1K"), listOf(mine["name"], mine["rate"]))
        rule.onNodeWithContentDescription("Remove from saved").performClick()
        rule.waitUntil(15_000) { !shown("Saved (1)") }
        assertEquals(0, laptop("/api/campaigns").getJSONArray("mine").length())
    }

    /**
     * Runs this test on a tall portrait screen.
     */
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @Test fun editsACampaignOfMine() = open("campaigns.json" to JSONObject().put("mine", JSONArray()
        .put(JSONObject().put("id", "c1").put("name", "Energy drink").put("rate", "2")))).use {
        click("Campaigns")
        waitFor("Saved (1)")
        click("Saved (1)")
        // A long press opens the edit sheet.
        rule.onNodeWithText("Energy drink").performTouchInput { longClick() }
        waitFor("Edit campaign")
        // The first field is the name and the third is the length, as the assertion below shows.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Cola")
        rule.onAllNodes(hasSetTextAction())[2].performTextReplacement("45")
        click("Save")
        // The saved row joins the rate and the length in seconds.
        waitFor("2 · 45 s")
        val mine = laptop("/api/campaigns").getJSONArray("mine").getJSONObject(0)
        // The id is kept; only the edited fields change.
        assertEquals(listOf("c1", "Cola", "45"), listOf(mine["id"], mine["name"], mine["length"]))
    }

    /** views(): one decimal per tier (K, M, B), plain under 1000; ago(): minutes under an hour, then hours, then days. */
    @Test fun countsAndAgesReadShort() {
        // Checked 47 hours ago is 1.96 days, shown as 1d. Video a has 1,540,000 views at 1800 s;
        // video b has 2.5 billion views, 1500 a day, at 5400 s.
        cached("/api/youtube", JSONObject().put("checked", now - 47 * 3600).put("videos", JSONArray()
            .put(video("a", 999, 1800.0).put("views", 1_540_000)).put(video("b", 1500, 5400.0).put("views", 2_500_000_000))))
        waitFor("Updated 1d ago")
        // 1,540,000 with one decimal is 1.5M; 999 stays plain; 1800 s is 30 min.
        assertTrue(shown("1.5M views · 999/day · 30 min ago"))
        // 1500 a day is 1.5K; 5400 s is 1.5 hours, shown as 1h.
        assertTrue(shown("2.5B views · 1.5K/day · 1h ago"))
    }

    /** A rate drops a whole number's decimal, a pool counts short; organizer and gaming follow; my campaigns list what they have. */
    @Test fun campaignLinesTellThePayAndTheTerms() {
        cached("/api/campaigns", JSONObject().put("board", JSONObject().put("rows", JSONArray()
            .put(row("A", "rate", 2.0)).put(row("B", "rate", 2.5).put("organizer", "Brand").put("gaming", true))
            .put(row("C", "pool", 2000.0)))).put("mine", JSONArray()
            .put(JSONObject().put("name", "Mine1").put("rate", "3").put("length", "30").put("ends", "Friday"))
            .put(JSONObject().put("name", "Mine2"))))
        click("Campaigns")
        waitFor("$2 per 1K views")
        // The 2000 pool counts short as 2.0K and keeps its decimal, unlike a whole rate.
        assertTrue(shown("$2.5 per 1K views · Brand · gaming") && shown("$2.0K prize pool"))
        click("Saved (2)")
        // Mine1 joins its rate, its length in seconds and its end day.
        assertTrue(shown("3 · 30 s · ends Friday") && shown("Long-press to edit"))
    }
}
