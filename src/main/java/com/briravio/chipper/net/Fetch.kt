/*
 * Downloads a server path over HTTP and writes it to storage on the device. fetchTo streams the
 * response body into any OutputStream on the IO dispatcher and switches to the main thread for
 * throttled progress reports. saveToDownloads picks the destination by Android version and passes
 * its stream to fetchTo. If anything throws, it removes the destination entry or file and
 * rethrows.
 */
package com.briravio.chipper.net

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Stream a GET path into [out], reporting progress as (bytes, total) on the main thread. */
suspend fun Api.fetchTo(
    path: String,
    out: OutputStream,
    onProgress: (done: Long, total: Long) -> Unit,
) = withContext(Dispatchers.IO) {
    val req = Request.Builder().url(url(path)).build()
    // Derives a client from http that shares its settings but uses a two-minute read timeout, for
    // this download only.
    val dl = http.newBuilder()
        .readTimeout(2, TimeUnit.MINUTES).followRedirects(true).build()
    dl.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) {
            // 401 and 403 become a sign-in hint; any other non-success status carries its numeric
            // code.
            val m = when (resp.code) {
                401, 403 -> "Sign in again, then retry"
                else -> "Download failed (${resp.code})"
            }
            throw ApiError(m, resp.code)
        }
        val body = resp.body ?: throw ApiError("Download failed (empty)", 0)
        val total = body.contentLength()
        val buf = ByteArray(64 * 1024)
        var done = 0L
        var lastTs = 0L
        body.byteStream().use { ins ->
            while (true) {
                // Checks for cancellation once per 64 KiB chunk, so a cancelled coroutine stops
                // between reads with CancellationException.
                coroutineContext.ensureActive()
                val n = ins.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                done += n
                // lastTs starts at 0, so the first chunk always triggers a report.
                val now = System.currentTimeMillis()
                // Throttle progress callbacks to one per 120 ms.
                if (now - lastTs > 120) {
                    lastTs = now
                    withContext(Dispatchers.Main) { onProgress(done, total) }
                }
            }
        }
        out.flush()
        // A final report always fires. When contentLength is unknown (-1), done stands in for the
        // total, so 5000 bytes of unknown length report (5000, 5000).
        withContext(Dispatchers.Main) { onProgress(done, if (total > 0) total else done) }
    }
}

/**
 * Save [path] as [fileName] in the phone's PUBLIC Downloads/Chipper folder (MediaStore on
 * Android 10+; app-specific external dir below). Returns a display path. On ANY failure the partial
 * entry is removed.
 */
suspend fun Api.saveToDownloads(
    ctx: Context, path: String, fileName: String,
    onProgress: (done: Long, total: Long) -> Unit,
): String {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val resolver = ctx.contentResolver
        val cv = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Chipper")
            // IS_PENDING 1 keeps the entry hidden from other apps until the update after a
            // finished download sets it to 0.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = withContext(Dispatchers.IO) {
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
        } ?: throw ApiError("Could not save to Downloads", 0)
        try {
            withContext(Dispatchers.IO) { resolver.openOutputStream(uri) }
                .let { out -> out ?: throw ApiError("Could not save to Downloads", 0) }
                .use { fetchTo(path, it, onProgress) }
            val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            withContext(Dispatchers.IO) { resolver.update(uri, done, null, null) }
        } catch (e: Throwable) {
            // NonCancellable lets the delete run even when the failure is a cancellation, and
            // runCatching keeps a delete error from replacing e.
            withContext(Dispatchers.IO + NonCancellable) { runCatching { resolver.delete(uri, null, null) } }
            throw e
        }
        return "Downloads/Chipper/$fileName"
    } else {
        // Below Android 10 the file goes to app-specific external storage rather than public
        // Downloads, so the returned path is absolute.
        val dir = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Chipper")
        dir.mkdirs()
        val f = File(dir, fileName)
        try {
            FileOutputStream(f).use { fetchTo(path, it, onProgress) }
        } catch (e: Throwable) {
            f.delete()
            throw e
        }
        return f.absolutePath
    }
}
