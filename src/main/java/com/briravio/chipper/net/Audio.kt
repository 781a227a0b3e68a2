package com.briravio.chipper.net

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

/** Length in seconds of a picked sound, from its metadata; 0 when it can't be read. */
fun audioSeconds(ctx: Context, uri: Uri): Double = runCatching {
    val r = MediaMetadataRetriever()
    try {
        r.setDataSource(ctx, uri)
        r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toDouble() / 1000
    } finally {
        r.release()
    }
}.getOrDefault(0.0)
