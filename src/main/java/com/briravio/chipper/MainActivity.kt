package com.briravio.chipper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.briravio.chipper.net.Api
import com.briravio.chipper.net.Prefs
import com.briravio.chipper.ui.ChipperTheme
import com.briravio.chipper.ui.ConnectScreen
import com.briravio.chipper.ui.HomeScreen
import kotlinx.coroutines.launch

/** App root: trigger a link check on launch, register a receiver for the
 * "com.briravio.chipper.LINK" broadcast that re-runs the check, re-check on
 * resume unless the home screen already shows an online link, and pick
 * which screen to show. The back handler is registered disabled. */
@Composable
fun Root(model: AppModel) {
    val scope = rememberCoroutineScope()
    // Plain remember resets this to false after a configuration change.
    var home by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { model.check() }

    val context = LocalContext.current
    DisposableEffect(Unit) {
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // The scope is cancelled when Root leaves composition, which cancels any check
                // still running.
                scope.launch { model.check() }
            }
        }
        // With RECEIVER_NOT_EXPORTED, only broadcasts sent from inside this app reach the
        // receiver.
        ContextCompat.registerReceiver(
            context, r, IntentFilter("com.briravio.chipper.LINK"),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        // Unregister on dispose, so the receiver never outlives this composition and the context
        // does not leak it.
        onDispose { context.unregisterReceiver(r) }
    }

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // skip the check only when the home screen is showing an online link
        if (!home || model.link != Link.ONLINE) scope.launch { model.check() }
    }

    ChipperTheme(model.dark) {
        // Being signed in is also required, so a home flag left true after sign-out still shows
        // the connect screen.
        if (home && model.signedIn) HomeScreen(model, onSignedOut = { home = false; scope.launch { model.check() } })
        else ConnectScreen(model, onHome = { home = true })
    }
    BackHandler(enabled = false) {}
}

/** The launcher activity: makes the app's objects once and shows [Root]. */
class MainActivity : ComponentActivity() {
    private val model by lazy { AppModel(Api(Prefs(applicationContext))) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { Root(model) }
    }
}
