/*
 * Animated preview tiles for a style picker. Each tile runs a looping 0→1 progress value from loop
 * and maps it, per style key, onto the scale, alpha, translation, rotation or clip of sample text
 * or a bar. All tiles draw inside the shared DemoTile frame. The template tile instead fits a JSON
 * list of primitives to its canvas and hands drawing to Overlay.
 */
package com.briravio.chipper.editor

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briravio.chipper.ui.pink
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sin
import androidx.compose.foundation.Canvas

private val TILE_BG = Color(0xFF1E2129)

@Composable
private fun loop(durationMillis: Int = 2000): Float {
    val t = rememberInfiniteTransition(label = "demo")
    val p by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(durationMillis, easing = LinearEasing)), label = "p"
    )
    return p
}

/**
 * Shared frame with a dark rounded background and a 2dp pink border only while selected; the whole
 * column is clickable. Content goes into a full-width 50dp box whose own clip stops moving content
 * from spilling over the label.
 */
@Composable
private fun DemoTile(
    label: String,
    selected: Boolean,
    width: Int = 104,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    val tileShape = RoundedCornerShape(12.dp)
    Column(
        Modifier
            .width(width.dp)
            .clip(tileShape)
            .background(TILE_BG)
            .border(2.dp, if (selected) pink else Color.Transparent, tileShape)
            .clickable(onClick = onClick),
        Arrangement.Top,
        Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clip(RoundedCornerShape(10.dp)),
            Alignment.Center,
            content = content
        )
        // The label is kept to one ellipsized line, so a long name cannot grow the tile taller.
        Text(
            label,
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            color = Color.White,
            fontSize = 10.5.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Caption preview cycling "NO WAY BRO" over 2.1s. The loop is cut into quarters: words 0, 1 and 2
 * are active in the first three, and the last quarter shows the line with no active word. "auto"
 * becomes "highlight", which, like any key not named in the when, lights only the active word.
 */
@Composable
fun CapAnimTile(
    key: String,
    label: String,
    selected: Boolean,
    color: Color,
    hi: Color,
    font: FontFamily,
    onClick: () -> Unit
) {
    val p = loop(2100)
    val words = listOf("NO", "WAY", "BRO")
    // which word is "current" (0..2)
    val act = minOf(2, floor(p / 0.25f).toInt())
    // Fraction of the current quarter elapsed. For example, p = 0.6 gives act = 2 and inWord =
    // 0.4; in the last quarter act stays clamped at 2 while inWord keeps running.
    val inWord = (p % 0.25f) / 0.25f
    DemoTile(label, selected, onClick = onClick) {
        val anim = if (key == "auto") "highlight" else key
        if (anim == "onebyone") {
            // one word at a time, growing
            val s = if (inWord < 0.25f) 0.7f + inWord * 1.2f else 1f
            // Scale grows from 0.7 at the start of each quarter to 1.0 when inWord reaches 0.25
            // (0.7 + 0.25 × 1.2), then holds. In the last quarter the clamped act repeats "BRO".
            Text(words[act], Modifier.graphicsLayer { scaleX = s; scaleY = s },
                color = hi, fontSize = 17.sp, fontWeight = FontWeight.Black, fontFamily = font)
        } else {
            // all words in a row; "popline" scales the row in at the start of the loop
            val shrink = if (anim == "popline" && p < 0.12f) 0.6f + (p / 0.12f) * 0.4f else 1f
            // With "popline", p = 0.06 gives shrink 0.8, and it reaches 1.0 at p = 0.12.
            Row(Modifier.graphicsLayer { scaleX = shrink; scaleY = shrink }, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                words.forEachIndexed { i, w ->
                    val vis = i < act || (i == act && p < 0.75f) || (p >= 0.75f && i <= act)
                    val isAct = i == act && p < 0.75f
                    // "karaoke" lights every word up to the active one and the whole line in the
                    // last quarter; "full" never lights any word.
                    val col = when (anim) {
                        "karaoke" -> if (i < act || isAct || p >= 0.75f) hi else color
                        "full" -> color
                        else -> if (isAct) hi else color
                    }
                    // Under "build", words after the active one get alpha 0, so the line grows one
                    // word at a time.
                    val alpha = if (anim == "build" && !vis) { if (i > act) 0f else 1f } else 1f
                    // "pop" starts the active word at 1.35× and shrinks it linearly to 1× over its
                    // quarter.
                    val s = if (anim == "pop" && isAct) 1f + (1f - inWord).coerceIn(0f, 1f) * 0.35f else 1f
                    // "bounce" lifts the active word along a half sine, peaking 8 px up at
                    // mid-quarter.
                    val ty = if (anim == "bounce" && isAct) -8f * sin(Math.PI.toFloat() * inWord) else 0f
                    Text(w, Modifier.graphicsLayer { this.alpha = alpha; scaleX = s; scaleY = s; translationY = ty },
                        color = col, fontSize = 14.sp, fontWeight = FontWeight.Black, fontFamily = font)
                }
            }
        }
    }
}

// Text: preview text animations — the word comes in over the first 30%, holds, goes out over the last 25%.
@Composable
fun TextAnimTile(key: String, label: String, selected: Boolean, onClick: () -> Unit) {
    val p = loop(1800)
    // p = 0.15 gives inP 0.5, and p = 0.9 gives outP 0.6.
    val inP = (p / 0.30f).coerceIn(0f, 1f)
    val outP = ((p - 0.75f) / 0.25f).coerceIn(0f, 1f)
    DemoTile(label, selected, width = 88, onClick = onClick) {
        var alpha = 1f; var s = 1f; var tx = 0f; var ty = 0f; var rot = 0f
        var word = "HEY"
        // Each key sets only the variables it needs, so an unmatched key shows a still "HEY".
        // "bounce" makes three hops per loop, and "blink" dims to 0.15 in the odd sixths.
        // "typewriter" shows 1, 2 and 3 letters at p = 0.15, 0.30 and 0.45, with a cursor that
        // toggles each sixth.
        when (key) {
            "bounce" -> ty = -12f * abs(sin(p * Math.PI.toFloat() * 3))
            "blink" -> alpha = if ((p * 6).toInt() % 2 != 0) 0.15f else 1f
            "fade" -> alpha = inP * (1f - outP)
            "fadein" -> alpha = inP
            "fadeout" -> alpha = 1f - outP
            "glitch" -> tx = if ((p * 20).toInt() % 3 == 0) (if ((p * 50).toInt() % 2 != 0) -4f else 4f) else 0f
            "pop" -> { s = if (inP < 1f) { val t = inP; (0.4f + 0.8f * t - (if (t > 0.7f) 0.67f * (t - 0.7f) else 0f)) } else 1f }
            "rise" -> { ty = 22f * (1f - inP); alpha = inP }
            "shake" -> tx = 4f * sin(p * 60f)
            "slide" -> { tx = -40f * (1f - inP); alpha = inP }
            "drop" -> ty = -26f * (1f - inP) * (1f - inP)
            "spin" -> { rot = 360f * (1f - inP); s = 0.3f + 0.7f * inP }
            "zoom" -> s = 0.2f + 0.8f * inP
            "typewriter" -> word = "HEY".take((p / 0.45f * 3).toInt().coerceIn(0, 3)) + (if ((p * 6).toInt() % 2 == 0) "|" else " ")
        }
        // The cyan copy is drawn first, so it sits behind the white word, offset the opposite way.
        // tx is ±4 px only in slots where (p × 20).toInt() is a multiple of 3.
        if (key == "glitch") Text(word, Modifier.graphicsLayer { translationX = -tx; this.alpha = 0.7f }, color = Color(0xFF25F4EE), fontSize = 18.sp, fontWeight = FontWeight.Black)
        Text(word, Modifier.graphicsLayer { this.alpha = alpha; scaleX = s; scaleY = s; translationX = tx; translationY = ty; rotationZ = rot }, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Lower-third preview: a 60×16dp pink bar eases in over the first quarter of a 2s loop (0.7 for
 * "glide", a slower "slide") and fades out over the last 15%.
 */
@Composable
fun ThirdAnimTile(key: String, label: String, selected: Boolean, onClick: () -> Unit) {
    val p = loop()
    val inDur = if (key == "glide") 0.7f else 0.25f
    // Ease-out 1 − (1 − x)²: with inDur 0.25, p = 0.125 gives x = 0.5 and e = 0.75.
    val e = 1f - (1f - (p / inDur).coerceIn(0f, 1f)).let { it * it }
    val out = if (p > 0.85f) 1f - (p - 0.85f) / 0.15f else 1f
    DemoTile(label, selected, width = 92, onClick = onClick) {
        // a starts as the fade-out, so every key fades out, and "fade" also multiplies in the
        // ease-in. "slider" enters from 70 px right, while "slide" and "glide" enter from 70 px
        // left.
        var tx = 0f; var ty = 0f; var a = out; var clip = 1f
        when (key) {
            "wipe" -> clip = e
            "slider" -> tx = (1f - e) * 70f
            "glide" -> tx = (1f - e) * -70f
            "slide" -> tx = (1f - e) * -70f
            "rise" -> ty = (1f - e) * 24f
            "drop" -> ty = (1f - e) * -30f
            "fade" -> a = e * out
        }
        // CenterStart anchors the inner bar to the left, so "wipe" widens it from the left edge.
        Box(Modifier.width(60.dp).height(16.dp).graphicsLayer { translationX = tx; translationY = ty; alpha = a }, Alignment.CenterStart) {
            Box(Modifier.fillMaxHeight().fillMaxWidth(clip).clip(RoundedCornerShape(8.dp)).background(pink))
        }
    }
}

@Composable
fun ThirdTplTile(prims: JSONArray, label: String, selected: Boolean, onClick: () -> Unit) {
    DemoTile(label, selected, width = 124, onClick = onClick) {
        Canvas(Modifier.fillMaxSize().padding(6.dp)) {
            // The value is read and discarded. Reading this state inside the draw block makes the
            // canvas redraw when the version changes.
            FontCache.version.intValue
            // Wraps prims at origin and scale 1, so the bounds come back in unscaled units.
            val tmp = JSONObject().put("prims", prims).put("x", 0).put("y", 0).put("scale", 1)
            val b = EdModel.primsBounds(tmp)
            // b is used as left, top, width and height. s is the largest uniform scale that fits
            // both dimensions.
            val s = minOf(size.width / b[2], size.height / b[3])
            // For example, a 200×100 canvas and bounds [10, 20, 100, 25] give s = 2, x = (100 −
            // 100)/2 − 10 = −10 and y = (50 − 25)/2 − 20 = −7.5. This centres the content after
            // scaling.
            tmp.put("x", (size.width / s - b[2]) / 2f - b[0]).put("y", (size.height / s - b[3]) / 2f - b[1])
            // Draws through the platform canvas under the Compose canvas, passing the fitted
            // scale.
            drawContext.canvas.nativeCanvas.let { Overlay.drawPrims(it, tmp, s, 0.0) }
        }
    }
}
