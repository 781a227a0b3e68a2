/*
 * Builds the home screen's parts: a top bar, a bottom tab bar, a snackbar host and the body for
 * the open tab. None of them holds the tab or Discover's start view; the caller owns both and
 * receives changes through onTab and onDiscoverStart. Create sets the start view to "channels"
 * before switching tabs, and Discover clears it to null once used, so it is passed only once.
 * Signing out clears the saved cookie and signedIn before onSignedOut runs.
 */
package com.briravio.chipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briravio.chipper.AppModel
import org.json.JSONObject

/** The brand at the left, the support menu at the right. */
@Composable
fun homeTopBar(model: AppModel) {
    // statusBarsPadding keeps the bar below the system status bar, and SpaceBetween pushes the
    // logo and the support button to opposite ends.
    Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        BrandLogo()
        SupportButton()
    }
}

/** The four tabs, in Tab's order. */
@Composable
fun homeBottomBar(tab: Tab, onTab: (Tab) -> Unit) {
    // Icons are looked up by ordinal, so this list must follow Tab's order; a Tab added without an
    // icon here fails the lookup with an index error.
    val icons = listOf(Icons.Default.ContentCut, Icons.Default.Explore, Icons.Default.GridView, Icons.Default.Settings)
    // PillNav deals in indices: the current tab goes in as its ordinal, and a tapped index is
    // mapped back through Tab.entries.
    PillNav(Tab.entries.map { icons[it.ordinal] to it.label }, tab.ordinal) { onTab(Tab.entries[it]) }
}

@Composable
fun homeSnackbar(host: SnackbarHostState, modifier: Modifier = Modifier) {
    SnackbarHost(host, modifier)
}

/**
 * The open tab. Create's watched channels open Discover on its "channels" view, a clip started
 * from Discover shows the Clips tab, and signing out in Settings ends the session on the phone.
 */
@Composable
fun homeContent(model: AppModel, onSignedOut: () -> Unit, padding: PaddingValues, tab: Tab, onTab: (Tab) -> Unit,
                discoverStart: String?, onDiscoverStart: (String?) -> Unit, onOpen: (JSONObject, List<JSONObject>) -> Unit) {
    Box(Modifier.fillMaxSize().padding(padding)) {
        when (tab) {
            // The start view is set before the tab switches, so Discover already has "channels"
            // when it first composes.
            Tab.CREATE -> CreateScreen(model, onChannels = { onDiscoverStart("channels"); onTab(Tab.DISCOVER) })
            // onStartUsed resets the start view to null, so it is not handed to Discover again.
            Tab.DISCOVER -> DiscoverScreen(model, onStarted = { onTab(Tab.CLIPS) }, startView = discoverStart,
                onStartUsed = { onDiscoverStart(null) })
            Tab.CLIPS -> ClipsScreen(model, onOpen)
            // The cookie is emptied before signedIn is cleared and onSignedOut runs; AppTest
            // checks that the stored cookie reads "" afterwards.
            Tab.SETTINGS -> SettingsScreen(model, onSignOut = {
                model.api.prefs.cookie = ""
                model.signedIn = false
                onSignedOut()
            })
        }
    }
}
