/*
 * Settles the runtime's ready signal from page-load events. It completes successfully 300 ms after
 * the page finishes, or fails when the main frame reports an error; only the first outcome counts.
 */
package com.ixbefen.tv.plugin

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class ReadyWebViewClient(
    private val runtime: JsPluginRuntime,
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        runtime.mainHandler.postDelayed({
            if (!runtime.readyDeferred.isCompleted) runtime.readyDeferred.complete(Unit)
        }, 300)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Subresource errors are ignored, so a failing image or script does not fail sandbox
        // startup.
        if (request?.isForMainFrame == true) {
            val msg = error?.description?.toString() ?: "未知错误"
            if (!runtime.readyDeferred.isCompleted) {
                runtime.readyDeferred.completeExceptionally(
                    IllegalStateException("JS沙盒页面加载失败: $msg")
                )
            }
        }
    }
}
