/*
 * Builds a bottom-menu style bar: GlassMenu draws a centered, shadowed, rounded surface row, and
 * GlassItem fills it with icon-and-label buttons. GlassItem extends RowScope, so it can only be
 * placed inside a row such as the one GlassMenu passes to its content. Each item holds its own
 * interaction source and animations, so items share no state. A press shrinks and tints the item,
 * a release springs it back, and a tap restarts a short icon pop before calling onClick.
 */
package com.briravio.chipper.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.launch

// Glass-style pill menu bar and the items placed in it.

private val GlassBlue = Color(0x67007AFF)
private val GlassBorder = Color(0x4DFFFFFF)
private val ItemText = Color(0xE6FFFFFF)
private val ActiveBg = Color(0x99EDEDED)
private val ActiveText = Color(0xE6007AFF)
private val PressBg = Color(0x4DFFFFFF)
private val PressText = Color(0xB3007AFF)

/**
 * A 50 percent corner radius turns any item into a pill with fully round ends; GlassItem uses it
 * for both the clip and the border.
 */
private val pill = RoundedCornerShape(50)

// White rim highlight drawn along the rounded edge.
private fun DrawScope.innerGlow(strength: Float = 1f) {
    // Half the height as radius makes the outline follow the pill ends; for example, a 56px-tall
    // area gets a 28px radius.
    val radius = CornerRadius(size.height / 2, size.height / 2)
    // Strength scales both gradient rims: 1 gives alpha 0.40, and 0.5 gives 0.20.
    val a = 0.40f * strength
    drawRoundRect(
        Brush.linearGradient(
            listOf(Color.White.copy(alpha = a), Color.Transparent),
            Offset.Zero, Offset(size.width * 0.35f, size.height),
        ),
        cornerRadius = radius, style = Stroke(width = 2.5f.dp.toPx()),
    )
    // Mirrors the first stroke, running from transparent at 65 percent width to white at the
    // bottom right, so light sits on opposite corners.
    drawRoundRect(
        Brush.linearGradient(
            listOf(Color.Transparent, Color.White.copy(alpha = a)),
            Offset(size.width * 0.65f, 0f), Offset(size.width, size.height),
        ),
        cornerRadius = radius, style = Stroke(width = 3.dp.toPx()),
    )
    // A 2dp band hugging the bottom edge, stroked at half the rim alpha (0.20 against 0.40 per
    // unit of strength).
    drawRoundRect(
        Color.White.copy(alpha = 0.20f * strength),
        topLeft = Offset(0f, size.height - 2.dp.toPx()), size = Size(size.width, 2.dp.toPx()),
        cornerRadius = radius, style = Stroke(width = 1.dp.toPx()),
    )
}

@Composable
fun GlassMenu(modifier: Modifier = Modifier, scrollable: Boolean = false, content: @Composable RowScope.() -> Unit) {
    // The same shape feeds shadow and clip, so the shadow outline matches the clipped background.
    val pillShape = RoundedCornerShape(26.dp)
    // The outer Box centers the row, so once the 560dp cap applies, the bar sits in the middle of
    // wider screens.
    Box(modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp), contentAlignment = Alignment.Center) {
        // Shadow comes before clip with clip = false, so it is drawn outside the clipped area. The
        // scroll sits inside clip and background, so those stay fixed while the padded content
        // scrolls.
        Row(
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .shadow(
                    elevation = 6.dp,
                    shape = pillShape,
                    clip = false,
                    ambientColor = Color.Black.copy(alpha = 0.16f),
                    spotColor = Color.Black.copy(alpha = 0.23f),
                )
                .clip(pillShape)
                .background(MaterialTheme.colorScheme.surface)
                .then(if (scrollable) Modifier.horizontalScroll(rememberScrollState()) else Modifier)
                .padding(horizontal = 5.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(1.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

@Composable
fun RowScope.GlassItem(
    icon: ImageVector,
    label: String,
    selected: Boolean = false,
    bordered: Boolean = false,
    width: Dp? = null,
    color: Color? = null,
    baseColor: Color = TAB_COLORS[0],
    onClick: () -> Unit,
) {
    // Interaction source drives the pressed tint and the press scale.
    val interaction = remember { MutableInteractionSource() }
    // This reads true only while a press on the item's clickable is held, because the same source
    // is passed to clickable below.
    val pressed by interaction.collectIsPressedAsState()
    // With a damping ratio of 0.5 the spring is underdamped, so both bg and fg colors overshoot
    // slightly before settling.
    val colorSpring = spring<Color>(dampingRatio = 0.5f, stiffness = 400f)

    val idleColor = color ?: MaterialTheme.colorScheme.onSurface
    // A non-null color overrides both idle and accent. In the bg alpha, selected wins over
    // pressed: 0.20 even while held, 0.12 for an unselected press, and transparent otherwise.
    val accent = color ?: baseColor

    // Background is the accent color: stronger when selected, lighter while pressed.
    val bg by animateColorAsState(
        accent.copy(alpha = if (selected) 0.20f else if (pressed) 0.12f else 0f),
        colorSpring, label = "bg",
    )
    // Idle items use the idle color; selected or pressed ones use the accent.
    val fg by animateColorAsState(
        if (!selected && !pressed) idleColor else accent,
        colorSpring, label = "fg",
    )
    // A press shrinks the item to 86 percent in 90ms. The release uses a loose spring (damping
    // 0.35), so the item overshoots past full size before it settles.
    val scale by animateFloatAsState(
        if (pressed) 0.86f else 1f,
        if (pressed) tween(90) else spring(dampingRatio = 0.35f, stiffness = 600f),
        label = "scale",
    )
    // One-shot pop animation played when the item is tapped.
    val pop = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    // A fixed width gives a width-by-56dp box; otherwise weight(1f) splits the row's free width
    // equally among weighted items. Scale comes first in the chain so background and border shrink
    // together.
    Column(
        (if (width != null) Modifier.size(width, 56.dp) else Modifier.weight(1f).height(56.dp))
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(pill)
            .background(bg)
            .then(if (bordered) Modifier.border(2.dp, accent, pill) else Modifier)
            .clickable(interactionSource = interaction, indication = null) {
                // snapTo(0) cancels any running pop and restarts it from the beginning, so rapid
                // taps each replay the full 380ms animation.
                scope.launch { pop.snapTo(0f); pop.animateTo(1f, tween(380, easing = FastOutSlowInEasing)) }
                // onClick runs right away and does not wait for the pop to finish.
                onClick()
            }
            .padding(horizontal = 1.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(22.dp).graphicsLayer {
            // pop.value is read inside the layer block, so the animation only updates the layer
            // without recomposing. Over t from 0 to 1 the wobble gives -9 degrees at t = 0.25 and
            // +3 degrees at t = 0.75.
            val t = pop.value
            // A sine bump over the animation scales the icon up and lifts it, then eases back.
            val bump = sin(PI.toFloat() * t)
            // The bump is 0 at both ends and 1 at t = 0.5, giving a peak scale of 1.3 and a 5dp
            // lift.
            scaleX = 1f + 0.3f * bump
            scaleY = scaleX
            // A negative translation moves the icon up.
            translationY = -5.dp.toPx() * bump
            // Rotation wobble that decays to 0 as the animation ends.
            rotationZ = -12f * sin(2f * PI.toFloat() * t) * (1f - t)
        }, tint = fg)
        // The label is forced onto one line with an ellipsis, so long labels truncate instead of
        // growing the 56dp item; selected items get a bold weight.
        Text(label, Modifier.padding(top = 3.dp), color = fg, fontSize = 9.5.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold, letterSpacing = (-0.1).sp, lineHeight = 10.sp,
            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
    }
}
