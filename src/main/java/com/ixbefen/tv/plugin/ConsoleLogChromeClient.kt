/*
 * Forwards WebView console messages at ERROR level into the runtime's log flow as plugin entries
 * that include the JS line number, and drops all other levels.
 */
package com.ixbefen.tv.plugin

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import com.ixbefen.tv.data.model.PluginLogEntry

class ConsoleLogChromeClient(
    private val runtime: JsPluginRuntime,
) : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        if (consoleMessage?.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            runtime._logs.tryEmit(
                PluginLogEntry(
                    pluginName = "V8沙箱",
                    level = "ERROR",
                    message = "WebView JS错误 (L${consoleMessage.lineNumber()}): ${consoleMessage.message()}"
                )
            )
        }
        // Returning true marks every message as handled, including the ones not logged.
        return true
    }
}
