/*
 * Performs one HTTP request described by a JSON options string and reports the outcome to the
 * bridge under the given request id. run parses the options and derives a per-call client from the
 * runtime's shared client with clamped timeouts. It then adds headers and a body and executes the
 * call synchronously, blocking the calling thread. It returns the status, final URL, lowercased
 * headers and raw body as JSON. Any failure, including bad option types or network errors, goes
 * through the same dispatch as an error message instead of a result.
 */
package com.ixbefen.tv.plugin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal class NativeBridgeHttpRequest(
    private val optionsJson: String,
    private val runtime: JsPluginRuntime,
    private val url: String,
    private val bridge: JsPluginRuntime.NativeBridge,
    private val reqId: String,
) {
    fun run() {
        try {
            // Malformed options fall back to an empty object, so the request still runs as a GET
            // with default settings.
            val opts = try {
                JsonParser.parseString(optionsJson).asJsonObject
            } catch (_: Throwable) {
                JsonObject()
            }
            val method = opts.get("method")?.asString ?: "GET"
            val methodUpper = method.uppercase()
            // timeoutMs wins over timeout, and the value is clamped to 3–35 s: 1000 becomes 3000
            // and 60000 becomes 35000.
            val timeoutMs = (opts.get("timeoutMs")?.asLong ?: opts.get("timeout")?.asLong ?: 15000L)
                .coerceIn(3000L, 35000L)

            // newBuilder keeps the shared client's connection pool and dispatcher but changes the
            // timeouts for this call only.
            val client = runtime.httpClient.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()

            val reqBuilder = Request.Builder().url(url)

            var hasUa = false
            var customContentType: String? = null
            opts.get("headers")?.takeIf { it.isJsonObject }?.asJsonObject?.let { headers ->
                for ((k, v) in headers.entrySet()) {
                    if (v.isJsonNull) continue
                    // Non-primitive header values are sent as their JSON text.
                    val value = if (v.isJsonPrimitive) v.asString else v.toString()
                    // header replaces values case-insensitively, so keys like user-agent and
                    // User-Agent collapse to the last one seen.
                    reqBuilder.header(k, value)
                    if (k.equals("User-Agent", ignoreCase = true)) hasUa = true
                    if (k.equals("Content-Type", ignoreCase = true)) customContentType = value
                }
            }
            // A desktop browser User-Agent is added only when the caller supplied none.
            if (!hasUa) {
                reqBuilder.header(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"
                )
            }

            if (methodUpper == "GET" || methodUpper == "HEAD") {
                // GET and HEAD must carry no body.
                reqBuilder.method(methodUpper, null)
            } else {
                val bodyElem = opts.get("body")
                val form = opts.get("form")
                val requestBody: RequestBody = when {
                    // When both form and body are given, form takes precedence and is sent
                    // URL-encoded.
                    form != null && form.isJsonObject -> {
                        val fb = FormBody.Builder()
                        for ((k, v) in form.asJsonObject.entrySet()) {
                            if (v.isJsonNull) continue
                            fb.add(k, if (v.isJsonPrimitive) v.asString else v.toString())
                        }
                        fb.build()
                    }
                    // A missing or null body still sends an empty body, with no media type.
                    bodyElem == null || bodyElem.isJsonNull -> "".toRequestBody(null)
                    // A primitive body is sent as its string value, labelled with the caller's
                    // Content-Type or plain text.
                    bodyElem.isJsonPrimitive -> {
                        val raw = bodyElem.asString
                        val ct = customContentType
                            ?: if (bodyElem.isJsonObject || bodyElem.isJsonArray) "application/json; charset=utf-8" else "text/plain; charset=utf-8"
                        raw.toRequestBody(ct.toMediaTypeOrNull())
                    }
                    else -> {
                        // Objects and arrays are serialized as JSON text and default to
                        // application/json.
                        val raw = bodyElem.toString()
                        val ct = customContentType ?: "application/json; charset=utf-8"
                        raw.toRequestBody(ct.toMediaTypeOrNull())
                    }
                }
                reqBuilder.method(methodUpper, requestBody)
            }

            client.newCall(reqBuilder.build()).execute().use { response ->
                val body = response.body?.string() ?: ""
                val headers = JsonObject()
                for (name in response.headers.names()) {
                    // For repeated header names, only the last value is kept.
                    headers.addProperty(name.lowercase(), response.header(name) ?: "")
                }
                val out = JsonObject().apply {
                    addProperty("statusCode", response.code)
                    addProperty("finalUrl", response.request.url.toString())
                    add("headers", headers)
                    addProperty("rawBody", body)
                }
                bridge.dispatchHttpResult(reqId, out.toString(), null)
            }
        } catch (t: Throwable) {
            // The exception class name is used when there is no message.
            bridge.dispatchHttpResult(reqId, null, t.message ?: t.javaClass.simpleName)
        }
    }
}
