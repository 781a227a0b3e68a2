/*
 * Shares a clip's MP4 through the system chooser, reusing a cached copy keyed by the clip's
 * rendered stamp and downloading only when that copy is absent or empty. Caption and hashtags
 * travel as the share text.
 */
package com.briravio.chipper.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.briravio.chipper.AppModel
import com.briravio.chipper.net.fetchTo
import com.briravio.chipper.net.strings
import org.json.JSONObject
import java.io.File

internal suspend fun shareClip(context: Context, clip: JSONObject, fileName: String, model:
    AppModel, name: String?, done: MutableState<Long>, total: MutableState<Long>) {
  val dir = File(context.cacheDir, "shared")
  dir.mkdirs()
  // A missing rendered value gives 0; for example, 1712.9 becomes 1712, naming the file
  // 1712_clip.mp4.
  val stamp = clip.optDouble("rendered", 0.0).toLong()
  val target = File(dir, "${stamp}_$fileName")
  if (!target.isFile || target.length() == 0L) {
    // Wiping the folder drops copies from older renders before refetching.
    dir.listFiles()?.forEach { it.delete() }
    // Writing to a .part file keeps a half-written download from passing the check above next
    // time.
    val tmp = File(dir, "${target.name}.part")
    try {
      tmp.outputStream().use { out -> model.api.fetchTo("/media/${enc(name!!)}.mp4", out) { d, t ->
        setDoneState(done, d)
        setTotalState(total, t)
      } }
      tmp.renameTo(target)
    } finally {
      // After a successful rename tmp no longer exists, so this only removes a failed partial.
      tmp.delete()
    }
  }
  val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", target)
  val caption = clip.optString("caption")
  val tags = clip.optJSONArray("hashtags")?.strings()?.joinToString(" ") ?: ""
  // trim drops the stray newline when caption or tags are empty.
  val text = listOf(caption, tags).joinToString("\n").trim()
  val intent = Intent(Intent.ACTION_SEND).setType("video/mp4")
      .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, text)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
  // clipData carries the URI so the read grant reaches the receiving app.
  intent.clipData = ClipData.newRawUri("", uri)
  context.startActivity(Intent.createChooser(intent, "Share clip")
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
}
