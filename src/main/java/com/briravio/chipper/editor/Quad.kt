package com.briravio.chipper.editor

/** One quad: rect, clip rect, shape, border and effects. */
class Quad(val x: Float, val y: Float, val w: Float, val h: Float,
           val cx: Float, val cy: Float, val cw: Float, val ch: Float,
           val shape: Int, val radius: Float, val border: Float,
           val bcolor: Int, val alpha: Float,
           val blur: Float = 0f, val dim: Float = 0f,
           val pts: FloatArray? = null)   // optional polygon points
