package com.briravio.chipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

private val FloatingNavBack = Color(0xFF081522)

private data class DiscoverCategory(val id: String, val title: String)

private data class DiscoverItem(
    val id: String,
    val title: String,
    val url: String,
    val channelTitle: String,
    val scheduledStart: String,
    val isLive: Boolean,
    val thumbnailUrl: String
)

private data class DiscoverSection(
    val key: String,
    val title: String,
    val subtitle: String,
    val items: List<DiscoverItem>
)

data class TwitchStreamUi(
    val id: String,
    val title: String,
    val userName: String,
    val gameName: String,
    val viewerCount: Int,
    val isLive: Boolean,
    val thumbnailUrl: String,
    val url: String
)

data class TwitchCategoryUi(
    val id: String,
    val title: String
)

private data class DiscoverTab(val id: String, val title: String)

@Composable
private fun VideoRow(
    imageUrl: String,
    title: String,
    subtitle: String,
    detail: String,
    isLive: Boolean,
    actionText: String,
    onAction: () -> Unit
) {
    val context = LocalContext.current
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Box stacks its children, so the LIVE badge is drawn over the top-start corner of the
        // thumbnail rather than beside it.
        Box(Modifier) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .width(120.dp)
                    .height(68.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.DarkGray)
            )
            if (isLive) {
                Text(
                    "LIVE",
                    Modifier
                        .padding(4.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(bad)
                        .padding(horizontal = 4.dp, vertical = 0.dp),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // The weight(1f) gives this column all the width left after the fixed 120dp thumbnail and
        // the button, which keeps the button at the end of the row.
        Column(
            Modifier.weight(1f).padding(horizontal = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title may wrap to two lines before it is ellipsized, while the subtitle is cut
            // at one line.
            Text(
                title,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1
            )
            // Live rows omit the detail line, so the subtitle is the last text shown for them.
            if (!isLive) {
                Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, maxLines = 1)
            }
        }
        Button(
            onClick = onAction,
            shape = RoundedCornerShape(12.dp),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
        ) { Text(actionText, fontSize = 12.sp) }
    }
}

/**
 * Returns null for an empty list so callers can drop the section rather than render an empty
 * header. Every item in the section gets the same isLive flag, which is true when the key contains
 * "live" in any case. The item's publishedAtLabel fills the scheduledStart field.
 */
private fun List<AudioItem>.toDiscoverSection(key: String, subtitle: String): DiscoverSection? = if (isEmpty()) {
    null
} else {
    DiscoverSection(
        key,
        key.toTitle(),
        subtitle,
        map { DiscoverItem(it.id, it.title, it.url, it.channelTitle, it.publishedAtLabel, key.contains("live", true), it.thumbnailUrl) }
    )
}

/**
 * Turns underscores into spaces and capitalises only the first character, so "live_now" becomes
 * "Live now". Later words keep their case.
 */
private fun String.toTitle(): String = replace('_', ' ').replaceFirstChar { it.uppercase() }
