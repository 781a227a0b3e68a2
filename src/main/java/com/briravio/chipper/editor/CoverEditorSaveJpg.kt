package com.briravio.chipper.editor

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

/** Renders the cover document to JPEG bytes. */
internal class CoverEditorSaveJpg(
    private val m: CoverModel,
    private val images: Map<String, Bitmap>,
) {
    /**
     * Reads m.d only when the block runs, so edits made before launch are rendered.
     */
    val block: suspend CoroutineScope.() -> ByteArray = { CoverDraw.toJpeg(m.d, images) }
}
