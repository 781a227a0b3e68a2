/*
 * UI tests for the clips grid, the single-clip view and the download, run against the StandIns
 * data folder. write() lays down clips.json and a 200,000-byte video and cover for each clip, and
 * stored() reads clips.json back keyed by name. Every screen is composed through show(), which
 * provides a Toaster so snackbar messages appear as text that can be waited on. waitFor idles the
 * main looper inside waitUntil so posted work runs between checks. JUnit makes a new instance per
 * test, so each test gets its own StandIns and signed-in model, closed in @After.
 */
package com.briravio.chipper.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.briravio.chipper.AppModel
import com.briravio.chipper.StandIns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1600dp")
class ClipsTest {
    @get:Rule val rule = createComposeRule()
    private val s = StandIns()
    private val model: AppModel = s.model(signIn = true)
    @After fun close() = s.close()

    /**
     * YouTube with 1,234 views plus TikTok with 20,000 gives "Posted ×2" and 21,234 views, shown
     * as "21K views".
     */
    private val posted = JSONObject().put("youtube", JSONObject().put("status", "posted").put("url", "https://youtu.be/x")
        .put("stats", JSONObject().put("views", 1234))).put("tiktok", JSONObject().put("status", "posted").put("stats", JSONObject().put("views", 20000)))

    /**
     * Builds a clip named `name` titled "Title name". With posts left null, JSONObject.put removes
     * the "posts" key.
     */
    private fun clip(name: String, status: String = "done", posts: JSONObject? = null, archived: Boolean = false) =
        JSONObject().put("name", name).put("status", status).put("yt_title", "Title $name").put("archived", archived).put("posts", posts)
            .put("caption", "Caption $name").put("hashtags", JSONArray(listOf("#a", "#b")))

    /**
     * The video lives at media/<name>.mp4 and the cover at covers/<name>__cover.jpg.
     */
    private fun file(kind: String, name: String) = File(s.data, if (kind == "media") "media/$name.mp4" else "covers/${name}__cover.jpg")

    // Writes clips.json, and a video and a cover for each clip.
    private fun write(vararg clips: JSONObject) {
        // Replaced whole, as the stand-in reads it while the grid polls.
        File(s.data, "clips.json.tmp").writeText(JSONArray(clips.toList()).toString())
        // The rename swaps in the complete file, so a read never sees a half-written list.
        File(s.data, "clips.json.tmp").renameTo(File(s.data, "clips.json"))
        // Each file is 200,000 bytes of the repeating pattern 0..255, so a byte-for-byte copy can
        // be checked.
        clips.forEach { c -> listOf("media", "cover").forEach { k -> file(k, c.getString("name")).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(200_000) { it.toByte() }) } } }
    }

    /**
     * Maps each stored clip's name to its JSON.
     */
    private fun stored() = JSONArray(File(s.data, "clips.json").readText()).let { a -> (0 until a.length()).associate { a.getJSONObject(it).let { c -> c.getString("name") to c } } }

    private fun show(content: @Composable () -> Unit) = rule.setContent {
        val host = remember { SnackbarHostState() }
        CompositionLocalProvider(LocalToast provides Toaster(host, rememberCoroutineScope())) { content(); SnackbarHost(host) }
    }

    /**
     * Matches any node whose text contains `text`.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Gives each wait up to 15 seconds.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); what() }
    /**
     * Matches only text inside a dialog, which keeps the dialog's Delete apart from the toolbar's.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private fun grid(vararg clips: JSONObject) {
        write(*clips)
        show { ClipsScreen(model) { _, _ -> } }
        // The grid is ready once the first clip's title shows.
        waitFor { shows("Title ${clips[0].getString("name")}") }
    }

    @Test fun gridShowsEachFilter() {
        grid(clip("ready"), clip("post", posts = posted), clip("making", "rendering"), clip("gone", posts = posted, archived = true), clip("bad", "error"))
        // Each named clip must be shown and every other clip hidden. The clip name is the failure
        // message.
        fun only(vararg names: String) = listOf("ready", "post", "making", "gone", "bad").forEach {
            assertEquals(it, it in names, shows("Title $it"))
        }
        // The default filter hides the archived clip.
        only("ready", "post", "making", "bad")
        assertTrue(shows("Rendering") && shows("Posted ×2") && shows("Failed") && shows("21K views"))
        // "Ready" appears more than once, so the first match is tapped.
        rule.onAllNodesWithText("Ready").onFirst().performClick(); only("ready")
        // The Posted filter includes the archived clip.
        rule.onNodeWithText("Posted").performClick(); only("post", "gone")
        rule.onNodeWithText("Making").performClick(); only("making")
    }

    // A posted clip loses its video but stays archived; a failing delete doesn't stop the others.
    @Test fun deletesThePickedClipsEvenWhenOneFails() {
        grid(clip("a"), clip("b", posts = posted), clip("c"))
        // A long press starts selection; plain taps then add clips to it.
        rule.onNodeWithText("Title a").performTouchInput { longClick() }
        rule.onNodeWithText("Title b").performClick()
        rule.onNodeWithText("Title c").performClick()
        assertTrue(shows("3 selected"))
        // Clip c is dropped from clips.json before Delete, so its delete fails while a and b still
        // go.
        write(clip("a"), clip("b", posts = posted))
        rule.onNodeWithText("Delete").performClick()
        inDialog("Delete").performClick()
        waitFor { shows("3 clips deleted") }
        val left = stored()
        assertEquals(setOf("b"), left.keys)
        // Posted clip b is kept as archived: its video is removed and its cover stays.
        assertTrue(left.getValue("b").getBoolean("archived"))
        assertFalse(file("media", "a").exists() || file("cover", "a").exists() || file("media", "b").exists())
        assertTrue(file("cover", "b").exists())
        assertFalse(shows("3 selected"))
    }

    @Test fun purgesAnArchivedClipOnTheSecondTap() {
        grid(clip("live"), clip("gone", posts = posted, archived = true))
        rule.onNodeWithText("Posted").performClick()
        rule.onNodeWithText("Title gone").performClick()
        // The detail view lists each platform's views, 1,234 as 1.2K and 20,000 as 20K.
        assertTrue(shows("Youtube") && shows(" 1.2K") && shows(" 20K"))
        inDialog("Delete").performClick()
        // The first Delete only asks for confirmation; nothing is removed yet.
        assertEquals(setOf("live", "gone"), stored().keys)
        // Confirm removes the clip from the list and deletes its cover.
        inDialog("Confirm").performClick()
        waitFor { shows("Clip removed") }
        assertEquals(setOf("live"), stored().keys)
        assertFalse(file("cover", "gone").exists())
    }

    @Test fun downloadWritesTheClipToDownloadsChipper() {
        write(clip("a"))
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val out = ByteArrayOutputStream()
        // Robolectric's own media provider refuses videos under Download/, which Android allows.
        ShadowContentResolver.registerProviderInternal("media", object : ContentProvider() {
            override fun onCreate() = true
            // Returns the row .../1, the same address the output stream below is registered at.
            override fun insert(uri: Uri, values: ContentValues?) = Uri.withAppendedPath(uri, "1")
            override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<out String>?) = 1
            override fun delete(uri: Uri, where: String?, args: Array<out String>?) = 0
            override fun query(uri: Uri, p: Array<out String>?, w: String?, a: Array<out String>?, o: String?) = null
            override fun getType(uri: Uri) = null
        })
        // Writes to that row land in `out`.
        shadowOf(ctx.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), out)
        val done = mutableStateOf(0L); val total = mutableStateOf(0L); val busy = mutableStateOf(false); val what = mutableStateOf("")
        val scope = CoroutineScope(Dispatchers.IO)
        // Invoking the click returns the download Job.
        val job = ClipDownloadClick(model, ctx, "a", "a.mp4", Toaster(SnackbarHostState(), scope), done, total, scope, busy, what)() as Job
        val until = System.currentTimeMillis() + 15_000
        // The copy runs on Dispatchers.IO and posts its progress to the main looper. So the looper
        // is idled every 5 ms until the job ends, for up to 15 seconds.
        while (!job.isCompleted && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(file("media", "a").readBytes().contentEquals(out.toByteArray()))
        val values = shadowOf(ctx.contentResolver).insertStatements.single().contentValues
        assertEquals("Download/Chipper", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // Progress ends with all 200,000 of 200,000 bytes counted.
        assertEquals(200_000L to 200_000L, done.value to total.value)
        assertFalse(busy.value)
    }

    private fun view(c: JSONObject, onItem: (JSONObject?) -> Unit = {}, onNative: (String?) -> Unit = {}, onCover: (String?) -> Unit = {}) {
        write(c)
        // Composes a one-page pager showing only `c`.
        show { homePager(listOf(c), 0, model, rememberPagerState { 1 }, onItem, onNative, onCover) }
    }

    @Test fun shareSendsTheVideoWithCaptionAndHashtags() {
        var edit: String? = null; var cover: String? = null
        view(clip("a"), onNative = { edit = it }, onCover = { cover = it })
        rule.onNodeWithText("Share").performScrollTo().performClick()
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        waitFor { app.peekNextStartedActivity() != null }
        // Share starts a chooser, and the real send intent is carried in EXTRA_INTENT.
        val send = app.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.briravio.chipper.files/shared/0_a.mp4", uri.toString())
        // Caption and hashtags are joined by a newline, and the tags by a space.
        assertEquals("Caption a\n#a #b", send.getStringExtra(Intent.EXTRA_TEXT))
        rule.onNodeWithText("Edit").performScrollTo().performClick()
        rule.onNodeWithText("Edit cover").performScrollTo().performClick()
        // Both the edit and the cover callbacks receive the clip name.
        assertEquals("a" to "a", edit to cover)
    }

    @Test fun postTextIsSavedAndReadBack() {
        view(clip("a"))
        rule.onNodeWithText("Post text").performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasText("Title")).performTextReplacement("New title")
        rule.onNode(hasSetTextAction() and hasText("Caption")).performTextReplacement("New caption")
        // The double space still yields two tags, stored as ["#x","#y"].
        rule.onNode(hasSetTextAction() and hasText("Hashtags")).performTextReplacement("#x  #y")
        rule.onNodeWithText("Save").performClick()
        waitFor { shows("Saved") }
        // The saved text is read back from the API, not from the screen.
        val c = kotlinx.coroutines.runBlocking { model.api.get("/api/clips") }.getJSONArray("clips").getJSONObject(0)
        assertEquals(listOf("New title", "New caption", "[\"#x\",\"#y\"]"), listOf(c.getString("yt_title"), c.getString("caption"), c.getJSONArray("hashtags").toString()))
    }

    @Test fun deleteFromTheViewClosesIt() {
        var closed = false
        // The view closes by calling onItem with null.
        view(clip("a"), onItem = { closed = it == null })
        rule.onNodeWithText("Delete completely").performScrollTo().performClick()
        // The first tap only asks for confirmation, so the video is still there.
        assertTrue(file("media", "a").exists())
        rule.onNodeWithText("Yes, delete completely").performClick()
        waitFor { closed }
        assertEquals(emptySet<String>(), stored().keys)
        assertFalse(file("media", "a").exists() || file("cover", "a").exists())
    }
}
