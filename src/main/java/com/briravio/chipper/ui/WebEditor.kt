/*
 * Hosts the server's web editor in a WebView for one named item, handing it the app's session
 * cookie before the page loads. The page can close the editor through a JavaScript bridge, and its
 * file inputs are served by the system multi-file picker. The pending chooser callback lives in
 * Compose state between the WebView's request and the picker's result.
 */
package com.briravio.chipper.ui

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.briravio.chipper.AppModel

/**
 * The in-app editor: the server's web editor loaded in a WebView at `model.api.base`,
 * opened on the cover or edit view for [name].
 */
@Composable
fun WebEditor(model: AppModel, name: String, cover: Boolean = false, onClose: () -> Unit) {
    // Pending file-chooser callback from the WebView; it is answered once and then cleared.
    var pickCb by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // A cancelled pick yields an empty list, so the page receives an empty array.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        pickCb?.onReceiveValue(uris.toTypedArray())
        pickCb = null
    }

    val base = model.api.base
    // Keyed on base, so the cookie is written once per server address during composition, before
    // the WebView factory loads the page.
    remember(base) {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Hand the app's session cookie to the WebView.
            setCookie(base, "${model.api.cookieHeader()}; Path=/; Secure")
            flush()
        }
    }

    AndroidView(
        modifier = Modifier
            .fillMaxSize()
            .background(androidx.compose.ui.graphics.Color.Black)
            .systemBarsPadding(),
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Lets the editor's media start without a tap.
                settings.mediaPlaybackRequiresUserGesture = false
                settings.allowFileAccess = false
                setBackgroundColor(android.graphics.Color.BLACK)
                addJavascriptInterface(object {
                    @JavascriptInterface
                    fun close() {
                        // JavaScript interface methods run off the main thread, so onClose is
                        // posted to the main looper.
                        Handler(Looper.getMainLooper()).post(onClose)
                    }
                }, "ChipperApp")
                webViewClient = WebViewClient()
                webChromeClient = object : WebChromeClient() {
                    // Route the page's file inputs to the system file picker.
                    override fun onShowFileChooser(
                        webView: WebView?,
                        cb: ValueCallback<Array<Uri>>?,
                        params: FileChooserParams?,
                    ): Boolean {
                        // A still-pending earlier request is cancelled with null before the new
                        // callback replaces it.
                        pickCb?.onReceiveValue(null)
                        pickCb = cb
                        val mime = params?.acceptTypes?.firstOrNull { it.isNotBlank() } ?: "*/*"
                        picker.launch(if ("/" in mime) mime else "*/*")
                        // Returning true tells the WebView the app will answer the callback.
                        return true
                    }
                }
                val hash = if (cover) "cover" else "edit"
                // With cover true this opens base/#app-cover= followed by the encoded name;
                // otherwise #app-edit=.
                loadUrl("$base/#app-$hash=${enc(name)}")
            }
        },
        onRelease = { it.destroy() },
    )
}
