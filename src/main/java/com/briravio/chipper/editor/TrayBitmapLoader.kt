/*
 * Calls the given suspending bitmap loader with the stored key and discards the returned bitmap.
 */
package com.briravio.chipper.editor

import android.graphics.Bitmap

internal class TrayBitmapLoader(
    private val bitmap: suspend (String) -> Bitmap?,
    private val key: String,
) {
    suspend fun loadBitmap() { bitmap(key) }
}
