package com.briravio.chipper.editor

import android.graphics.Bitmap

/** Everything needed to draw one frame: background + resolved quads + live effects. */
class Frame(
    val bg: Int,
    val quads: List<Quad>,
    val fx: FxLook = FxLook.NONE,
    val time: Float = 0f,
    val bg2: Int? = null,
    val bgImage: Bitmap? = null,
    val bgDim: Float = 0f,
)
