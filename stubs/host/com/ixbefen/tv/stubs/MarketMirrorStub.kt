// Stand-in part of OutsideServers: the plugin-market mirror (ceru-list.json and ceru-plugins/<file>).
package com.ixbefen.tv.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File

/**
 * Answers `/market/ceru-list.json` (the shape PluginMarketRepository.fetchLiveCatalog parses, the
 * items in the mirror's own order) and `/market/ceru-plugins/<file>` for each listed item: its code
 * from `stubs/market/<file>` (found from the working directory upwards) with this server's origin
 * in place of `__ORIGIN__`. Anything else is a 404.
 */
object MarketMirrorStub {
    class Item(val id: String, val name: String, val version: String, val file: String, val description: String, val category: String)

    val items: List<Item> = listOf(
        Item("ceru.kugou", "酷狗音乐", "2.0.11", "kugou.ceru.js", "酷狗音乐音源（搜索 / 取链）", "music"),
        Item("ceru.netease", "网易云音乐", "2.0.11", "netease.ceru.js", "网易云音乐音源（搜索 / 取链 / 歌词 / 榜单 / 歌单）", "music"),
        Item("ceru.kuwo", "酷我音乐", "2.0.8", "kuwo.ceru.js", "酷我音乐音源（搜索 / 取链 / 歌词）", "music"),
    )

    private val dir: File by lazy {
        generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .map { File(it, "stubs/market") }.first { it.isDirectory }
    }

    fun install(server: HttpServer) {
        server.createContext("/market/") { ex ->
            val path = ex.requestURI.path.removePrefix("/market/")
            val item = items.firstOrNull { "ceru-plugins/${it.file}" == path }
            when {
                path == "ceru-list.json" -> OutsideServers.sendJson(ex, Gson().toJson(mapOf("plugins" to items.map {
                    mapOf(
                        "id" to it.id, "name" to it.name, "version" to it.version, "file" to it.file,
                        "description" to it.description, "author" to "plugin-author", "category" to it.category,
                        "qualities" to listOf("128k", "320k", "flac"),
                    )
                })))
                item != null -> {
                    val code = File(dir, item.file).readText().replace("__ORIGIN__", OutsideServers.origin(ex))
                    OutsideServers.send(ex, 200, code.toByteArray(Charsets.UTF_8), "application/javascript; charset=utf-8")
                }
                else -> OutsideServers.send(ex, 404, ByteArray(0), "text/plain")
            }
        }
    }
}
