package com.briravio.chipper.editor

/**
 * 1080 by 1920 gives a 9:16 portrait frame.
 */
const val W = 1080f
const val H = 1920f
