/*
 * Draws one tappable campaign entry: a thumbnail or placeholder icon, a title and subtitle, and a
 * heart button whose size springs with the saved flag. The row keeps no saved state of its own. It
 * shows the `saved` value the caller passes in and reports taps, long presses and heart taps
 * through callbacks. The small setters below each write one value into a Compose state holder,
 * which causes composables reading that state to recompose.
 */
package com.briravio.chipper.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONObject
import androidx.compose.runtime.State

@Composable
internal fun CampaignRow(
    imageUrl: String,
    title: String,
    subtitle: String,
    saved: Boolean,
    onClick: () -> Unit,
    onSaveClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    // The heart shrinks slightly while the campaign is not saved and springs back when saved.
    val savedScale by animateFloatAsState(
        targetValue = if (saved) 1f else 0.85f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioHighBouncy),
        label = "heart",
    )
    // Clip comes before background so the surface color fills only the rounded shape. Padding
    // comes after combinedClickable, so the padded margin is part of the touch target too. With
    // the default null onLongClick, a long press gets no handler of its own.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only an empty string selects the placeholder. Any non-empty URL goes to Coil, and the
        // dark gray background stays visible behind the image while it loads or if it never
        // appears.
        if (imageUrl.isNotEmpty()) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)).background(Color.DarkGray),
            )
        } else {
            // The placeholder matches the thumbnail's 56dp size and corner radius, so rows keep
            // the same height whether or not an image URL is present.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(pink.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Campaign, contentDescription = null, tint = pinkDeep)
            }
        }
        // weight(1f) gives the text only the width left after the 56dp thumbnail and the heart
        // button, so long text is ellipsized instead of pushing the button out of the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 10.dp),
        ) {
            Text(title, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The icon and the animation change only when the caller passes a new `saved` value, for
        // example after handling onSaveClick.
        IconButton(onClick = onSaveClick) {
            // Scaling in graphicsLayer changes only drawing, not layout. With the high-bouncy
            // spring, going from 0.85 to 1 can briefly overshoot past 1 before it settles.
            Icon(
                if (saved) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                contentDescription = if (saved) "Remove from saved" else "Save this campaign",
                tint = if (saved) pink else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.graphicsLayer { scaleX = savedScale; scaleY = savedScale },
            )
        }
    }
}

/**
 * Each setter below replaces the whole state value with its argument and does no checking or
 * merging.
 */
private fun setDiscoverTab(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setYouTubeView(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setYouTubeFeed(state: MutableState<JSONObject>, json: JSONObject) {
    state.value = json
}

/**
 * The `in` projection also accepts a state declared for a supertype, such as MutableState<Any>,
 * since a JSONObject can be stored in it.
 */
internal fun setCampaigns(state: MutableState<in JSONObject>, json: JSONObject) {
    state.value = json
}

private fun setCampaignsTab(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Assigning a different JSONObject replaces the reference held by the state. Changes made inside
 * the object afterward do not write to the state.
 */
internal fun setSelectedCampaign(state: MutableState<JSONObject>, json: JSONObject) {
    state.value = json
}

private fun setCampaignName(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setCampaignRate(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setCampaignLength(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setCampaignUrl(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setCampaignBrief(state: MutableState<String>, text: String) {
    state.value = text
}

// Reads the current value of a campaign row's progress state.
private fun campaignRowProgress(
    state: State<Float>,
): Float = state.value
