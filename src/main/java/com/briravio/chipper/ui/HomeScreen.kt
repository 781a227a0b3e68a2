package com.briravio.chipper.ui

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.briravio.chipper.AppModel
import org.json.JSONObject
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.SnackbarHostState
import com.briravio.chipper.editor.CoverEditorScreen
import com.briravio.chipper.editor.EditorScreen

@Composable
fun HomeScreen(model: AppModel, onSignedOut: () -> Unit) {
    // One toaster shared by every screen below that toasts.
    val host = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val toaster = remember { Toaster(host, scope) }
    var tab by remember { mutableStateOf(Tab.CLIPS) }
    var discoverStart by remember { mutableStateOf<String?>(null) }
    var openItem by remember { mutableStateOf<JSONObject?>(null) }
    var openList by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var native by remember { mutableStateOf<String?>(null) }   // native editor clip name
    var editing by remember { mutableStateOf<String?>(null) }  // web editor clip name
    var cover by remember { mutableStateOf(false) }            // cover flag handed to the web editor
    var thumbFor by remember { mutableStateOf<String?>(null) } // clip whose cover to edit
    // The result is ignored; posting still proceeds if consent is refused.
    val notifAsk = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // The Unit key runs this once each time HomeScreen enters composition.
    LaunchedEffect(Unit) {
        // Android 13+ asks for runtime consent before posting notifications.
        if (Build.VERSION.SDK_INT >= 33) {
            notifAsk.launch("android.permission.POST_NOTIFICATIONS")
        }
    }
    // The clip view and the editors cover the Scaffold, so their toasts show over them instead.
    val over = openItem != null || native != null || thumbFor != null || editing != null
    CompositionLocalProvider(LocalToast provides toaster) {
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = { homeTopBar(model) },
            bottomBar = { homeBottomBar(tab, { tab = it }) },
            snackbarHost = { if (!over) homeSnackbar(host) },
            containerColor = MaterialTheme.colorScheme.background,
        ) { padding ->
            homeContent(model, onSignedOut, padding, tab, { tab = it }, discoverStart, { discoverStart = it }, { item, list -> openList = list; openItem = item })
        }

        // Full-screen post view over the feed. A HorizontalPager swipes between posts;
        // each page renders its own item.
        openItem?.let { startItem ->
            BackHandler { openItem = null }
            // An empty openList falls back to the tapped item alone, so the pager always has at
            // least one page.
            val list = openList.ifEmpty { listOf(startItem) }
            // indexOfFirst gives -1 when no post shares startItem's name; coerceAtLeast(0) then
            // opens the first page. With duplicate names, the first match wins.
            val startIndex = list.indexOfFirst { it.optString("name") == startItem.optString("name") }.coerceAtLeast(0)
            val pager = rememberPagerState(
                initialPage = startIndex,
                pageCount = { list.size },
            )
            HorizontalPager(
                state = pager,
                modifier = Modifier.fillMaxSize(),
                key = { list[it].optString("name") },
            ) { page ->
                homePager(list, page, model, pager, { openItem = it }, { native = it }, { thumbFor = it })
            }
        }

        // Editor overlays — native or web, each over the feed.
        // The native editor can hand its clip over to the web one, whose Done returns to the feed.
        native?.let { crop -> EditorScreen(model, crop, onClose = { native = null }, onFullscreen = { native = null; cover = false; editing = crop }) }
        // Cover editor for the clip picked in the post view.
        thumbFor?.let { clip -> CoverEditorScreen(model, clip, onClose = { thumbFor = null }) }
        // Box draws later children on top, and the later BackHandler takes precedence. So the web
        // editor covers the post view, and Back closes it first.
        editing?.let { crop ->
            BackHandler { editing = null }
            WebEditor(model, crop, cover = cover, onClose = { editing = null })
        }
        if (over) homeSnackbar(host, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
    }
    }
}
