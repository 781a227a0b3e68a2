/*
 * Offers a row of fixed aspect choices for an object and applies the one tapped. Each choice pairs
 * the value handed to setRatio with a label and a shape used only to draw its tile. A tap sets the
 * ratio, commits the model, then shows the label as a toast.
 */
package com.briravio.chipper.editor

import android.graphics.Bitmap
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briravio.chipper.ui.Toaster
import com.briravio.chipper.ui.mint
import org.json.JSONObject

// The aspect picker — each tile drawn as a mint frame at its true shape.
internal class ObjTrayRatioRow(
    private val model: EdModel, private val obj: JSONObject,
    private val images: Map<String, Bitmap>, private val toast: Toaster,
) {
    @Composable
    fun RowScope.Content() {
        // The first element goes to setRatio and is null for "Fill screen"; the third only shapes
        // the tile, so "Fill screen" is drawn like 9:16 at 0.5625.
        val ratios = listOf(
            Triple(null as Double?, "Fill screen", 0.5625),
            Triple(0.5625, "9:16", 0.5625),
            Triple(16.0 / 9.0, "16:9", 16.0 / 9),
            Triple(1.0, "1:1", 1.0),
            Triple(0.8, "4:5", 0.8),
            Triple(0.75, "3:4", 0.75),
        )
        // remember is keyed on every value the click lambda captures, so the lambda is rebuilt
        // whenever any of them changes.
        ratios.forEach { (r, label, ratio) ->
            val onClick = remember(model, obj, r, images, toast, label) {
                {
                    setRatio(model, obj, r, images)
                    model.commit()
                    toast.show(label)
                }
            }
            Column(
                Modifier
                    .width(66.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onClick)
                    .padding(4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The longer side of the frame is pinned at 44dp inside this 52dp box: 16:9 gives
                // 44 by about 24.8dp, 4:5 gives about 35.2 by 44dp, and 1:1 takes the width branch
                // for 44 by 44.
                Box(Modifier.size(52.dp), contentAlignment = Alignment.Center) {
                    // a tiny mint frame at the option's own shape
                    val base = if (ratio >= 1) Modifier.width(44.dp) else Modifier.height(44.dp)
                    Box(base.aspectRatio(ratio.toFloat()).clip(RoundedCornerShape(4.dp)).border(2.dp, mint, RoundedCornerShape(4.dp)))
                }
                // The same label appears under the tile and in the toast after a tap.
                Text(label, fontSize = 10.5.sp)
            }
        }
    }
}
