/*
 * Draws a bottom navigation sheet of pill-shaped tabs from icon and label pairs, highlighting the
 * tab whose index equals selected. A tap only reports the index through onSelect, so the caller
 * must pass it back as selected for the highlight and label to move. Each tab's accent color comes
 * from TAB_COLORS by index.
 */
package com.briravio.chipper.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Accent colors for the nav tabs, picked by tab index (cycled).
val TAB_COLORS = listOf(Color(0x5B, 0x37, 0xB7), Color(0xC9, 0x37, 0x9D), Color(0xE6, 0xA9, 0x19), Color(0x1C, 0x96, 0xA2))

/**
 * A selected value outside the item indices leaves every tab showing only its icon in onSurface
 * color.
 */
@Composable
fun PillNav(items: List<Pair<ImageVector, String>>, selected: Int, onSelect: (Int) -> Unit) {
    val fill = MaterialTheme.colorScheme.surface
    // Sheet with rounded top corners only.
    val sheet = RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp)
    // The shadow comes before clip so it is drawn outside the rounded shape, and
    // navigationBarsPadding comes after background so the fill reaches behind the system
    // navigation bar while the tabs sit above it.
    Box(
        Modifier.fillMaxWidth()
            .shadow(6.dp, sheet, ambientColor = Color.Black.copy(alpha = 0.16f), spotColor = Color.Black.copy(alpha = 0.23f))
            .clip(sheet).background(fill).navigationBarsPadding(),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            items.forEachIndexed { i, (icon, label) ->
                val isSel = i == selected
                // The modulo cycles the four colors: index 4 takes 4 % 4 = 0, the first color.
                val tint = TAB_COLORS[i % TAB_COLORS.size]
                // The clickable comes after clip, so the touch area is the rounded pill, and it
                // includes the padding that follows. With indication null there is no ripple, so a
                // tap shows no change until selected is updated.
                Row(
                    Modifier.height(44.dp)
                        .clip(RoundedCornerShape(50))
                        .background(if (isSel) tint.copy(alpha = 0.2f) else fill)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClickLabel = label,
                            role = Role.Tab,
                        ) { onSelect(i) }
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(icon, contentDescription = label, modifier = Modifier.size(22.dp),
                        tint = if (isSel) tint else MaterialTheme.colorScheme.onSurface)
                    // Expand the label in when selected; hide it instantly on deselect.
                    AnimatedVisibility(
                        visible = isSel,
                        enter = expandHorizontally(animationSpec = tween(400, easing = LinearEasing), expandFrom = Alignment.Start),
                        exit = ExitTransition.None,
                    ) {
                        // The label is kept to one unwrapped line so that, while its width
                        // animates, it is cut off instead of reflowing.
                        Text(label, Modifier.padding(start = 10.dp), color = tint,
                            fontSize = 14.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
                    }
                }
            }
        }
    }
}
