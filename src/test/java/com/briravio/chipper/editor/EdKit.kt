package com.briravio.chipper.editor

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import com.briravio.chipper.ui.LocalToast
import com.briravio.chipper.ui.Toaster
import org.json.JSONObject

const val STYLES = """{"tiktok":{"label":"TikTok","font":"Arial Black","color":"#ffffff","hi":"#ffe11a","words":3},
    "clean":{"label":"Clean","font":"Arial","color":"#eeeeee","hi":"#2ee6c8","words":2}}"""

/** The editor model of a clip trimmed to 10..40 s whose scene is [scene]. */
fun clip(scene: String = """{"layers":[{"kind":"captions","id":"cap","style":"tiktok","color":"#ff0000"},
    {"kind":"hook","id":"hk","look":"box"},{"kind":"video","id":"v","role":"game","x":0,"y":0,"w":1080,"h":1920,"crop":[0,0,1,1]}]}""",
         words: String = "[]") = EdModel(JSONObject("""{"name":"c1","trim_start":10,"trim_end":40,"hook":"He did it",
    "scene":$scene,"words":$words}"""), JSONObject(STYLES))

/** Shows [content] with a toaster, as the home screen gives its children, redrawn on [m]'s changes as the editor's is. */
fun ComposeContentTestRule.show(m: EdModel, content: @Composable () -> Unit) = setContent {
    val scope = rememberCoroutineScope()
    m.rev
    CompositionLocalProvider(LocalToast provides Toaster(SnackbarHostState(), scope), content = content)
}

fun ComposeContentTestRule.waitFor(what: () -> Boolean) = waitUntil(10_000) { what() }

/** Moves the [i]th slider on screen to [v], as a finished drag. */
fun ComposeContentTestRule.slide(v: Float, i: Int = 0) = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[i]
    .performSemanticsAction(SemanticsActions.SetProgress) { it(v) }

/** Waits until [text] shows. */
fun ComposeContentTestRule.waitForText(text: String) = waitFor { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
