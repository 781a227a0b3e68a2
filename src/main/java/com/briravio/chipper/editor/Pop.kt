package com.briravio.chipper.editor

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import kotlin.math.PI

/** Plays a single "pop" (0→1): a scale bump with a tilt wobble that settles. */
class Pop {
    val a = Animatable(0f)
    suspend fun go() {
        // Snapping to 0 first restarts the pop even when an earlier one is mid-run or already
        // finished.
        a.snapTo(0f)
        a.animateTo(1f, tween(360, easing = FastOutSlowInEasing))
    }
    fun Modifier.popped(): Modifier = graphicsLayer {
        val v = a.value
        // bell-shaped scale bump + a damped wobble that dies out to 1x
        val bell = kotlin.math.sin(v * PI.toFloat())                // 0→peak→0
        // At v=0.5 bell is 1, giving scale 1.28. At v=0 and v=1 the scale is 1.
        val s = 1f + 0.28f * bell
        val wob = kotlin.math.sin(v * PI.toFloat() * 2) * -10f * (1f - v) // small tilt that settles
        scaleX = s; scaleY = s; rotationZ = wob
    }
}
