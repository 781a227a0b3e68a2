package com.briravio.chipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briravio.chipper.AppModel

/**
 * %.0f rounds half up, so 1_500 gives "2K" and 2_340_000 gives "2.3M". The decimal separator
 * follows the default locale.
 */
private fun views(n: Long): String = when {
    n >= 1_000_000 -> "%.1fM".format(n / 1_000_000.0)
    n >= 1_000 -> "%.0fK".format(n / 1_000.0)
    else -> n.toString()
}

// Hours since the given epoch-seconds timestamp, shown in days from 24h on
private fun ago(ts: Double): String {
    // Whole hours, truncated toward zero: 90 minutes ago gives 1, and a timestamp less than an
    // hour in the future still gives 0h.
    val h = ((System.currentTimeMillis() / 1000.0 - ts) / 3600).toInt()
    // Days are whole too, so 47 hours shows "1d ago".
    return if (h < 24) "${h}h ago" else "${h / 24}d ago"
}

// ---------- Discover (YouTube + campaigns) ----------

@Composable
fun DiscoverScreen(model: AppModel, onStarted: () -> Unit, startView: String? = null, onStartUsed: () -> Unit = {}) {
    var tab by rememberSaveable { mutableStateOf("yt") }   // yt | camp
    var ytView by rememberSaveable { mutableStateOf("hot") }
    // Re-runs only when startView changes. Calling onStartUsed lets the caller clear the request
    // so the same value is not applied again, and any value other than "channels" is ignored.
    LaunchedEffect(startView) {
        if (startView == "channels") { tab = "yt"; ytView = "channels"; onStartUsed() }
    }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp)) {
            Text("Discover", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(selected = tab == "yt", onClick = { tab = "yt" },
                    label = ytChipLabel, leadingIcon = ytChipIcon)
                FilterChip(selected = tab == "camp", onClick = { tab = "camp" },
                    label = campaignChipLabel, leadingIcon = campaignChipIcon)
            }
        }
        if (tab == "yt") YouTubeFeed(model, onStarted, ytView) { ytView = it } else CampaignsView(model)
    }
}

/**
 * Top-level, so the chips get the same lambda instances on every recomposition.
 */
private val ytChipLabel: @Composable () -> Unit = { Text("YouTube") }
private val ytChipIcon: @Composable () -> Unit = { Icon(Icons.Default.PlayArrow, null, Modifier.size(18.dp)) }
private val campaignChipLabel: @Composable () -> Unit = { Text("Campaigns") }
private val campaignChipIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(18.dp)) }
