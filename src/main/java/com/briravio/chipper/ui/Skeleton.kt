/*
 * Draws loading placeholders. Shimmer paints one rounded box with a moving diagonal gradient, and
 * CardSkeleton and GridSkeleton arrange several Shimmers into a feed-card shape and a two-column
 * tile grid. Each Shimmer runs its own infinite transition and shares no state with the others.
 */
package com.briravio.chipper.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Animated shimmer placeholder: a gradient band sweeping across a rounded box.
 */
@Composable
fun Shimmer(modifier: Modifier, cornerRadius: Dp = 14.dp) {
    val t = rememberInfiniteTransition(label = "sh")
    // The band's left edge moves linearly from -400 to 1200 px in 1100 ms, then jumps back to the
    // start. At 550 ms x is 400, so the gradient runs from (400, 0) to (800, 200).
    val x by t.animateFloat(
        -400f, 1200f,
        infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart),
        label = "x"
    )
    // Both ends of the gradient use base, so the box shows base outside the band and hi only near
    // the band's middle.
    val base = MaterialTheme.colorScheme.surfaceVariant
    val hi = MaterialTheme.colorScheme.surface
    // Clipping before the background keeps the gradient inside the rounded corners. The size comes
    // only from the caller's modifier.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(
                Brush.linearGradient(
                    listOf(base, hi, base),
                    start = Offset(x, 0f), end = Offset(x + 400f, 200f)
                )
            )
    )
}

/** Feed-card skeleton: a header bar, [count] line bars and a message box. */
@Composable
fun CardSkeleton(count: Int = 3) {
    // With count 3, the card holds 20 + 3×14 + 44 dp of bars, plus four 10 dp gaps and 32 dp of
    // padding, for 178 dp in all. A count of zero or less leaves only the header and the message.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Header bar and line bars
        Shimmer(Modifier.width(160.dp).height(20.dp), 6.dp)
        repeat(count) {
            Shimmer(Modifier.fillMaxWidth().height(14.dp), 6.dp)
        }
        // Message
        Shimmer(Modifier.fillMaxWidth().height(44.dp), 12.dp)
    }
}

/** Clips grid skeleton: three rows of two 9:16 tiles. */
@Composable
fun GridSkeleton() {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        repeat(3) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Each tile gets half the row width left after the 10 dp gap, and its height is
                // 16/9 of that width. A 336 dp row gives tiles 163 dp wide and about 290 dp tall.
                Shimmer(Modifier.weight(1f).aspectRatio(9f / 16f), 16.dp)
                Shimmer(Modifier.weight(1f).aspectRatio(9f / 16f), 16.dp)
            }
        }
    }
}
