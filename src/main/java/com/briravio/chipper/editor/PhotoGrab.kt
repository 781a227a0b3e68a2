package com.briravio.chipper.editor

/**
 * Grabs a frame at the current playhead and, if one comes back, adds it
 * to the cover as a photo with the default placement.
 */
internal suspend fun addGrabbedPhoto(
    model: CoverModel,
    grab: suspend (Double) -> Triple<String, Int, Int>?,
) {
    // With no stored playhead, the grab starts at 0.0.
    val at = model.d.optDouble("t", 0.0)
    // A null grab adds nothing.
    grab(at)?.let { (path, w, h) -> model.add(CoverDraw.newPhoto(path, w, h)) }
}
