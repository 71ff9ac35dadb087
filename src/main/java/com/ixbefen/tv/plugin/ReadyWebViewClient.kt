package com.ixbefen.tv.plugin

import android.webkit.WebView
import android.webkit.WebViewClient

class ReadyWebViewClient(
    private val runtime: JsPluginRuntime,
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        // Ready is signalled 300 ms after a page finishes; the guard ignores later page loads.
        runtime.mainHandler.postDelayed({
            if (!runtime.readyDeferred.isCompleted) runtime.readyDeferred.complete(Unit)
        }, 300)
    }
}
