// Stand-in: the outside servers the app talks to (the official music services, the plugin-market
// mirror, the app-update feed), as one small HTTP server on 127.0.0.1. Each part registers its
// paths in its own file; start() also points the app's `ixbefen.*` settings at this server.
package com.ixbefen.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

object OutsideServers {
    @Volatile private var server: HttpServer? = null

    /** The server's origin, e.g. http://127.0.0.1:40123 */
    lateinit var base: String
        private set

    /** Starts the server on [port] (any free one for 0). */
    @Synchronized
    fun start(port: Int = 0): String {
        server?.let { return base }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r, "outside-servers").apply { isDaemon = true } }
        MusicServiceStub.install(s)
        MarketMirrorStub.install(s)
        UpdateFeedStub.install(s)
        s.start()
        server = s
        base = "http://127.0.0.1:${s.address.port}"
        System.setProperty("ixbefen.music.base", base)
        System.setProperty("ixbefen.market.base", "$base/market/")
        System.setProperty("ixbefen.update.url", "$base/update/latest.json")
        return base
    }

    fun query(ex: HttpExchange): Map<String, String> = pairs(ex.requestURI.rawQuery ?: "")

    fun form(ex: HttpExchange): Map<String, String> = pairs(ex.requestBody.readBytes().toString(Charsets.UTF_8))

    private fun pairs(text: String): Map<String, String> =
        text.split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            if (i < 0) URLDecoder.decode(it, "UTF-8") to ""
            else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
        }

    /** The origin the client reached this server at (its Host header). */
    fun origin(ex: HttpExchange) = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1")

    fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) } else ex.close()
    }

    fun sendJson(ex: HttpExchange, json: String, status: Int = 200) =
        send(ex, status, json.toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")
}
