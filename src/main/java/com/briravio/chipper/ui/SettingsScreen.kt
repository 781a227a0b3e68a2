/*
 * Shows the laptop's settings as a list of categories, opening one at a time with a sliding
 * animation, and posts each saved change back to the laptop. SettingsScreen holds the settings
 * JSON, first from the model's cache and then from a fresh load, plus which category is open. It
 * hands the settings and its set function to settingsScreen, which draws either the category list
 * or one category's rows and extra card. Each SettingRow keeps its own editing state and calls set
 * only on a finished change, which then posts a one-key object to the laptop. Restart requests
 * from the remote card open a confirmation dialog that SettingsScreen owns.
 */
package com.briravio.chipper.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.briravio.chipper.AppModel
import com.briravio.chipper.net.ListenService
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.math.roundToInt

// The laptop's settings. Each saved change is posted to the laptop right away.

// Settings are grouped into categories you open one at a time.
private val GROUPS = listOf(
    Group("clip", "Clipping", "How chat spikes become clips", Icons.Default.ContentCut, listOf(
        Setting.Num("ratio", "Chat spike needed", 1.5f, 6f, 0.1f, "×", "How much busier chat must get than usual"),
        Setting.Num("min", "Fewest messages for a spike", 2f, 40f, 1f),
        Setting.Num("pre", "Seconds before the moment", 5f, 60f, 1f, " s"),
        Setting.Num("post", "Seconds after the moment", 3f, 40f, 1f, " s"),
        Setting.Num("cooldown", "Wait between clips", 0f, 180f, 5f, " s"),
        Setting.Num("max_len", "Longest clip", 15f, 180f, 5f, " s"),
        Setting.Bool("auto_extend", "Keep going while chat stays busy"),
        Setting.Bool("smart_trim", "Trim to full sentences"),
        Setting.Bool("use_ratings", "Learn from my ratings"),
        Setting.Choice("rec_quality", "Recording quality", listOf("best" to "Best (1080p60)", "1080" to "1080p", "720" to "720p", "480" to "480p")),
    )),
    Group("ai", "AI & captions", "Captions, AI enhance", Icons.Default.AutoAwesome, listOf(
        Setting.Bool("captions", "Add captions"),
        Setting.Bool("yt_captions", "Use YouTube's captions when there are any"),
        Setting.Bool("enhance_default", "AI-enhance every new clip"),
        Setting.Choice("enhance_quality", "Enhance quality", listOf("MEDIUM" to "Medium", "HIGH" to "High", "ULTRA" to "Ultra")),
        Setting.Choice("enhance_sharpen", "Sharpen after enhancing", listOf("off" to "Off", "light" to "Light", "medium" to "Medium", "strong" to "Strong")),
    )),
    Group("acc", "Social accounts", "YouTube, Instagram, Facebook, TikTok", Icons.Default.Link, emptyList()),
    Group("remote", "Remote access", "This phone's link to the laptop, alerts", Icons.Default.Public, listOf(
        Setting.Bool("notify_clips", "Notify my phone about new clips"),
    )),
    Group("files", "Files", "Uploads and recordings on the PC", Icons.Default.Folder, listOf(
        Setting.Bool("keep_recordings", "Keep live recordings"),
    )),
    Group("post", "Posting & storage", "Hashtags, limits, clip quality", Icons.Default.CalendarMonth, listOf(
        Setting.Choice("render_quality", "Final clip quality", listOf("standard" to "Standard", "high" to "High", "max" to "Max")),
        Setting.Txt("hashtags", "Default hashtags"),
        Setting.Txt("avoid_words", "Words to avoid", "Clips that say these get a warning before posting"),
        Setting.Num("post_daily_cap", "Most posts per account per day", 0f, 30f, 1f, "", "0 means no limit"),
        Setting.Num("post_gap_min", "Minutes between posts on one account", 0f, 240f, 5f, " min"),
    )),
)

/**
 * Root of the settings UI; owns the loaded settings, the open category and the restart dialog, and
 * passes them down to each pane.
 */
@Composable
fun SettingsScreen(model: AppModel, onSignOut: () -> Unit) {
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    // Starts from any cached copy of the config, so rows can show at once; with no cache it is
    // null and panes show skeletons until the load below finishes.
    var settings by remember { mutableStateOf<JSONObject?>(model.cached("/api/config")?.optJSONObject("settings")) }
    // Set by the remote card's Restart button through onRestart; shows the confirmation dialog
    // below.
    var confirmRestart by remember { mutableStateOf(false) }

    // The open category survives recreation; null when none is open.
    val sub = rememberSaveable { mutableStateOf<String?>(null) }

    // Runs once when the screen enters composition. A failed load only shows a toast when there is
    // nothing cached, so a cached copy stays on screen silently.
    LaunchedEffect(Unit) {
        runCatching { model.load("/api/config") }
            .onSuccess { settings = it.optJSONObject("settings") }
            .onFailure { if (settings == null) toast.show(it.message.orEmpty()) }
    }

    // Only active while a category is open, where back returns to the list; on the list itself
    // back is left to the rest of the app.
    BackHandler(enabled = sub.value != null) { sub.value = null }

    /** Save one setting: update the local copy and post it to the laptop. */
    fun set(key: String, value: Any) {
        // JSONObject.put changes the shared object in place, so panes that read it later see the
        // new value; while settings is still null nothing is stored locally, but the post below
        // still goes out.
        settings?.put(key, value)
        scope.launch {
            // Only the changed key is sent, as a one-entry object; on failure a toast appears and
            // the local copy keeps the new value.
            runCatching { model.api.post("/api/settings", JSONObject().put(key, value)) }
                .onFailure { toast.show(it.message ?: "Could not save") }
        }
    }

    // The direction depends on where the pane is going: opening a category slides the new pane in
    // from the full width on the right while the list drifts a third of the width left, for
    // example from 1080 px and to -360 px on a 1080 px screen; going back runs the mirror image.
    AnimatedContent(
        targetState = sub.value,
        transitionSpec = {
            if (targetState != null) {
                (slideInHorizontally { it } + fadeIn()) togetherWith
                    (slideOutHorizontally { -it / 3 } + fadeOut())
            } else {
                (slideInHorizontally { -it / 3 } + fadeIn()) togetherWith
                    (slideOutHorizontally { it } + fadeOut())
            }
        },
        label = "settings",
    ) { key -> settingsScreen(key, sub, model, onSignOut, settings, ::set, onRestart = { confirmRestart = true }) }

    // The confirm button closes the dialog first and then starts restartEngine in this screen's
    // scope, so the restart goes on even after the dialog is gone.
    if (confirmRestart) {
        AlertDialog(
            onDismissRequest = { confirmRestart = false },
            confirmButton = { TextButton(onClick = { confirmRestart = false; scope.launch { restartEngine(model, toast) } }) { dialogConfirmContent() } },
            dismissButton = { TextButton(onClick = { confirmRestart = false }) { dialogDismissContent() } },
            title = { dialogTitleContent() },
            text = { dialogTextContent() },
        )
    }
}

/**
 * The remote-access card: the laptop's address, the alert listener switch, the battery exemption
 * switch, and the Restart and Sign out buttons.
 */
@Composable
private fun RemoteCard(model: AppModel, onRestart: () -> Unit, onSignOut: () -> Unit) {
    val ctx = LocalContext.current
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Connected to ${model.api.base.removePrefix("https://")}", style = MaterialTheme.typography.bodyMedium)
            // Kept in local state and in prefs, so the switch reflects the saved choice each time
            // the card opens.
            var listen by remember { mutableStateOf(model.api.prefs.listen) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Instant alerts from the laptop")
                    Text("New clips, posts and the laptop's new link. Replaces the ntfy app.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // Turning it on stores the choice and starts ListenService; turning it off stores
                // it and stops the service.
                Switch(listen, onCheckedChange = { listen = it; model.api.prefs.listen = it; if (it) ListenService.start(ctx) else ListenService.stop(ctx) })
            }
            // Used both for the first reading of the exemption and for each recheck on resume.
            val power = ctx.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            var ignoring by remember { mutableStateOf(power.isIgnoringBatteryOptimizations(ctx.packageName)) }
            // The battery screen opens out of the app, so check again when this one comes back.
            LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { ignoring = power.isIgnoringBatteryOptimizations(ctx.packageName) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Keep alerts working when the phone sleeps")
                    Text(
                        if (ignoring) "On: Android won't pause Chipper in the background" else "Off: Android may pause alerts to save battery",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The switch never sets ignoring itself; it only opens a system screen, and the
                // shown state changes when the resume check reads the real value. On asks for this
                // package's exemption directly; off opens the system list where the user removes
                // it. runCatching swallows the error when no activity handles the intent, leaving
                // the switch as it was.
                Switch(ignoring, onCheckedChange = {
                    runCatching {
                        if (it) ctx.startActivity(
                            Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                android.net.Uri.parse("package:${ctx.packageName}")),
                        ) else ctx.startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    }
                })
            }
            Text("The remote password and the link itself can only be changed on the laptop.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // onRestart only asks SettingsScreen to show its confirmation; nothing restarts
                // from here.
                OutlinedButton(onClick = onRestart, modifier = Modifier.weight(1f)) { restartButtonContent() }
                OutlinedButton(onClick = onSignOut, modifier = Modifier.weight(1f)) { signOutButtonContent() }
            }
        }
    }
}

/**
 * Loads the accounts once each time this card enters composition, that is each time the category
 * is opened.
 */
@Composable
private fun AccountsCard(model: AppModel) {
    // Read-only list of the connected accounts per platform.
    var accounts by remember { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(Unit) {
        // Any failure, or a reply without an accounts object, becomes an empty object, so the card
        // leaves the skeleton and shows every platform as not connected instead of waiting
        // forever.
        accounts = runCatching { model.api.get("/api/accounts").optJSONObject("accounts") }.getOrNull() ?: JSONObject()
    }
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Copied into a plain local so the null check can smart-cast; a delegated var can't be
            // smart-cast.
            val a = accounts
            if (a == null) CardSkeleton(3)
            else {
                val targets = targetsOf(a)
                // Fixed order of four platforms; targets whose platform matches none of these
                // names are not shown.
                for (p in listOf("YouTube", "Instagram", "Facebook", "TikTok")) {
                    // Several accounts on one platform are joined with commas, for example "Main,
                    // Clips".
                    val list = targets.filter { it.platform == p }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(p, Modifier.width(96.dp), fontWeight = FontWeight.SemiBold)
                        Text(
                            if (list.isEmpty()) "Not connected" else list.joinToString(", ") { it.label },
                            Modifier.weight(1f),
                            color = if (list.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Text(
                    "To connect or remove an account, open Chipper on the laptop: Settings → Social accounts. Logins and keys never leave the laptop.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** One editable setting; onSave gets the new value. */
@Composable
fun SettingRow(setting: Setting, curr: JSONObject, onSave: (Any) -> Unit) {
    // Each branch seeds its own local value from curr once through remember; later changes to curr
    // do not reset a row that is already shown.
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        when (setting) {
            is Setting.Bool -> {
                // A key missing from curr reads as false.
                var v by remember { mutableStateOf(curr.optBoolean(setting.key)) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(setting.label, Modifier.weight(1f))
                    // Each toggle is saved immediately.
                    Switch(v, onCheckedChange = { v = it; onSave(it) })
                }
            }
            is Setting.Num -> {
                // A missing key starts the slider at the setting's minimum.
                var v by remember { mutableStateOf(curr.optDouble(setting.key, setting.min.toDouble()).toFloat()) }
                Row(verticalAlignment = Alignment.Top) {
                    Text(setting.label, Modifier.weight(1f))
                    // Steps of 1 or more show a whole number; finer steps show one decimal, so a
                    // ratio of 2.3 reads "2.3×".
                    Text("${if (setting.step >= 1f) v.toInt() else "%.1f".format(v)}${setting.unit}", style = MaterialTheme.typography.labelLarge)
                }
                // The slider holds the snapped value while dragging, and the value is saved only
                // when the drag ends, so a drag posts once rather than for each step.
                Slider(
                    v,
                    onValueChange = { raw ->
                        val n = (setting.step.let { s -> (raw / s).roundToInt() * s })
                        v = n.coerceIn(setting.min, setting.max)
                    },
                    valueRange = setting.min..setting.max,
                    onValueChangeFinished = { onSave(if (setting.step >= 1f) v.toInt() else v.toDouble()) },
                )
            }
            is Setting.Choice -> {
                // A missing key reads as an empty string, which matches no option.
                var v by remember { mutableStateOf(curr.optString(setting.key)) }
                Text(setting.label)
                // Shows the label for the stored value, or the raw value itself when no option has
                // that key.
                val shown = (setting.opts.firstOrNull { it.first == v }?.second ?: v)
                val labels = setting.opts.map { it.second }
                // The picker works in labels, so onPick maps the chosen label back to its key with
                // the first option carrying that label; labels within one choice therefore need to
                // differ.
                Picker("", shown, labels, Modifier.fillMaxWidth().padding(top = 6.dp),
                    onPick = { label -> val pair = setting.opts.first { it.second == label }; v = pair.first; onSave(v) })
            }
            is Setting.Txt -> {
                // Typing only edits local state; nothing is sent until Save is pressed.
                var v by remember { mutableStateOf(curr.optString(setting.key)) }
                OutlinedTextField(v, onValueChange = { v = it }, singleLine = false, modifier = Modifier.fillMaxWidth(), label = { Text(setting.label) })
                TextButton(onClick = { onSave(v) }) { saveButtonContent() }
            }
        }
        // The hint line appears only when the setting has a non-empty hint.
        if (setting.hint.isNotEmpty()) Text(setting.hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * One pane of the settings: the list of categories when [key] is null, else that category's rows
 * and the card that goes with it (accounts, remote access or files).
 */
@Composable
fun settingsScreen(key: String?, sub: MutableState<String?>, model: AppModel, onSignOut: () -> Unit,
                   settings: JSONObject?, set: (String, Any) -> Unit, onRestart: () -> Unit) {
    // This pane's own scope and toast, handed to the category card's content.
    val scope = rememberCoroutineScope()
    val toast = LocalToast.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // A null key or one that matches no group, for example a saved key that no longer exists,
        // shows the category list.
        val group = GROUPS.firstOrNull { it.key == key }
        if (group == null) {
            Text("Settings", style = MaterialTheme.typography.titleLarge)
            for (g in GROUPS) {
                // Setting sub switches the AnimatedContent in SettingsScreen to this category, and
                // rememberSaveable keeps it through recreation.
                Card(onClick = { sub.value = g.key }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(g.icon, null, tint = pink)
                        Column(Modifier.weight(1f).padding(start = 14.dp)) {
                            Text(g.title, fontWeight = FontWeight.SemiBold)
                            Text(g.sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { sub.value = null }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                Text(group.title, style = MaterialTheme.typography.titleLarge)
            }
            // Rows wait for the laptop's settings; a category without settings needs none.
            if (group.items.isNotEmpty()) {
                // While settings is null the rows wait behind a skeleton; once loaded, the card
                // appears only if the laptop's settings hold at least one of this group's keys,
                // otherwise only the extra card below is shown.
                if (settings == null) CardSkeleton(3)
                else if (group.items.any { settings.has(it.key) }) {
                    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                        // SettingsCardContent draws the rows from the group, the current settings
                        // and the shared set; the remembered state holds the settings as they were
                        // when this pane first composed.
                        with(SettingsCardContent(group, settings, scope, model, toast, remember { mutableStateOf(settings) }, set)) { Content() }
                    }
                }
            }
            // Only these three categories have an extra card; clip, ai and post show their rows
            // alone.
            when (group.key) {
                "acc" -> AccountsCard(model)
                "remote" -> RemoteCard(model, onRestart, onSignOut)
                "files" -> FilesCard(model)
            }
        }
    }
}

/**
 * The RowScope receiver lets this sit directly inside an OutlinedButton's content lambda, which is
 * a RowScope.
 */
@Composable
fun RowScope.restartButtonContent() {
    Icon(Icons.Default.RestartAlt, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Restart")
}

@Composable
fun RowScope.signOutButtonContent() {
    Icon(Icons.AutoMirrored.Filled.Logout, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Sign out")
}

@Composable
fun RowScope.saveButtonContent() = Text("Save")

/**
 * Label of the dialog's confirm button; the restart itself comes from the onClick set up in
 * SettingsScreen.
 */
@Composable
fun RowScope.dialogConfirmContent() = Text("Restart", fontWeight = FontWeight.SemiBold)

@Composable
fun RowScope.dialogDismissContent() = Text("Cancel")

/**
 * Title slot of the restart confirmation dialog.
 */
@Composable
fun dialogTitleContent() = Text("Restart Chipper on the laptop?")

/**
 * Body slot of the restart dialog, telling the user what a restart interrupts.
 */
@Composable
fun dialogTextContent() = Text("Running recordings and clip jobs stop. The laptop is back in about a minute.")
