/*
 * Builds the plugin market's catalog of ceru_v2 plugins, either from a fixed in-code list or by
 * fetching `ceru-list.json` from a series of mirror bases, and downloads a chosen plugin's script.
 * Both fetches run on the IO dispatcher and try candidates in order, returning the first usable
 * result. `parseCeruListJson` sets the mirror that answered as each item's primary `downloadUrl`
 * and the other mirrors as `fallbackUrls`. `downloadPluginCode` later walks those URLs in the same
 * order. `MIRROR_BASES` is the only shared state, and it is re-read from a system property on
 * every access.
 */
package com.ixbefen.tv.plugin

import com.ixbefen.tv.data.model.MarketPluginItem
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class PluginMarketRepository(
    private val httpClient: OkHttpClient
) {
    companion object {
        // The one place that builds the mirror URLs: `ixbefen.market.base` replaces the mirrors.
        val MIRROR_BASES get() = System.getProperty("ixbefen.market.base")?.takeIf { it.isNotBlank() }?.let { listOf(it) } ?: listOf(
            "https://plugin-author.example/musicfree-plugins/",
            "https://cdn.jsdelivr.net/gh/plugin-author/musicfree-plugins@master/",
            "https://raw.githubusercontent.com/plugin-author/musicfree-plugins/master/"
        )

        /**
         * Compared against the id after the `ceru.` prefix is removed and the rest is lowercased,
         * so `ceru.QQ` counts as popular and is forced into 常用音乐.
         */
        private val POPULAR_IDS = setOf("qq", "kuwo", "kugou", "netease", "migu", "qishui")
    }

    fun getBuiltinCatalog(): List<MarketPluginItem> {
        // 每项依次为：id、名称、版本、文件、描述、分类
        val plugins = listOf(
            // 常用音乐
            listOf("ceru.qq", "QQ音乐", "2.0.17", "qq.ceru.js",
                "QQ音乐音源（搜索 / 取链 / 歌词 / 榜单 / 歌单）", "常用音乐"),
            listOf("ceru.kuwo", "酷我音乐", "2.0.8", "kuwo.ceru.js",
                "酷我音乐音源（搜索 / 取链 / 歌词 / 榜单 / 歌单）", "常用音乐"),
            listOf("ceru.netease", "网易云音乐", "2.0.11", "netease.ceru.js",
                "网易云音乐音源（搜索 / 取链 / 歌词 / 榜单 / 歌单）", "常用音乐"),
            listOf("ceru.kugou", "酷狗音乐", "2.0.11", "kugou.ceru.js",
                "酷狗音乐音源（搜索 / 取链 / 歌词 / 榜单 / 歌单）", "常用音乐"),
            listOf("ceru.migu", "咪咕音乐", "2.0.4", "migu.ceru.js",
                "咪咕音乐音源（搜索 / 取链 / 歌词 / 榜单 / 歌单）", "常用音乐"),
            listOf("ceru.qishui", "汽水音乐", "2.0.12", "qishui.ceru.js",
                "汽水音乐音源（搜索 / 取链 / 歌词 / 榜单 / 歌单）", "常用音乐"),
            // 其他
            listOf("ceru.applemusic", "Apple Music", "1.0.4", "apple-music.ceru.js",
                "Apple Music 搜索 + 酷我兜底取链，音质 128k/320k/flac", "其他"),
            listOf("ceru.qianqian", "千千音乐", "1.0.2", "qianqian.ceru.js",
                "支持音质：128k/320k/flac", "其他"),
            listOf("ceru.5sing", "5sing", "1.0.1", "5sing.ceru.js",
                "支持音质：128k/192k/320k", "其他"),
            // DJ电音
            listOf("ceru.djduoduo", "DJ多多", "1.1.2", "djduoduo.ceru.js",
                "支持音质：64k", "DJ电音"),
            listOf("ceru.ddddj", "清风DJ", "1.0.1", "ddddj.ceru.js",
                "支持音质：96k/320k", "DJ电音"),
            listOf("ceru.82dj", "82DJ舞曲网", "1.0.2", "82dj.ceru.js",
                "支持音质：64k/320k", "DJ电音"),
            listOf("ceru.y2002", "Y2002电音", "1.0.1", "y2002.ceru.js",
                "支持音质：64k/320k/flac", "DJ电音"),
            // 听书电台
            listOf("ceru.ximalaya", "喜马拉雅", "1.0.2", "ximalaya.ceru.js",
                "支持音质：64k（免费声音）", "听书电台"),
            listOf("ceru.qingting", "蜻蜓FM", "1.0.2", "qingting.ceru.js",
                "支持音质：128k/64k/24k", "听书电台"),
            listOf("ceru.missevan", "猫耳FM", "1.0.2", "missevan.ceru.js",
                "支持音质：128k", "听书电台"),
            listOf("ceru.cctv", "CCTV听音", "1.0.1", "cctv.ceru.js",
                "央视听音，AAC over HLS，音质 128k/64k", "听书电台")
        )

        // Each row is read by position in the order id, name, version, file, description,
        // category. A row with fewer than six entries throws here.
        return plugins.map { fields ->
            val id = fields[0]
            val name = fields[1]
            val version = fields[2]
            val file = fields[3]
            val description = fields[4]
            val category = fields[5]

            // Qualities come only from the category, not from the description text. For example,
            // 5sing gets 128k/320k even though its description lists 192k.
            val qualities = when (category) {
                "常用音乐" -> listOf("128k", "320k", "flac")
                else -> listOf("128k", "320k")
            }

            // With the three default bases, each file gets the first mirror as its primary URL and
            // the other two as fallbacks, all under `ceru-plugins/`.
            MarketPluginItem(
                id = id,
                name = name,
                version = version,
                file = file,
                description = description,
                author = "plugin-author",
                category = category,
                format = "ceru_v2",
                qualities = qualities,
                downloadUrl = MIRROR_BASES[0] + "ceru-plugins/" + file,
                fallbackUrls = MIRROR_BASES.drop(1).map { it + "ceru-plugins/" + file }
            )
        }
    }

    /**
     * 从远端拉 `ceru-list.json`
     */
    suspend fun fetchLiveCatalog(): Result<List<MarketPluginItem>> = withContext(Dispatchers.IO) {
        // Only the most recent failure is kept and reported; earlier mirrors' errors are lost.
        var lastError: Throwable? = null
        for (base in MIRROR_BASES) {
            try {
                val request = Request.Builder()
                    .url("${base}ceru-list.json")
                    .header("User-Agent", "ATMusicTV/1.0")
                    .build()
                // `use` closes the response on every path. A non-2xx status throws, is caught
                // below, and moves the loop to the next base.
                val body = httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                    response.body?.string() ?: throw IllegalStateException("Empty body")
                }
                // Passing the responding base makes that mirror the preferred download source for
                // every parsed item.
                val items = parseCeruListJson(body, base)
                // An empty parsed list is not treated as an error: the loop moves on without
                // setting `lastError`. If every base parses empty and none threw, the generic
                // failure message is returned.
                if (items.isNotEmpty()) return@withContext Result.success(items)
            } catch (error: Throwable) {
                lastError = error
            }
        }
        return@withContext Result.failure(lastError ?: IllegalStateException("目录同步失败"))
    }

    /**
     * 下载插件代码，带镜像 fallback
     */
    suspend fun downloadPluginCode(item: MarketPluginItem): Result<String> = withContext(Dispatchers.IO) {
        // The primary URL comes first, so fallbacks are tried only after it fails or returns
        // unusable content.
        val urls = listOf(item.downloadUrl) + item.fallbackUrls
        var lastError: Throwable? = null
        for (url in urls) {
            try {
                val request = Request.Builder().url(url)
                    .header("User-Agent", "ATMusicTV/1.0")
                    .build()
                val code = httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                    response.body?.string() ?: throw IllegalStateException("插件文件为空")
                }
                // A body of 100 characters or fewer, or one starting with an HTML doctype (for
                // example a mirror's 2xx error page), is skipped without recording an error, and
                // the next URL is tried.
                if (code.length > 100 && !code.trimStart().startsWith("<!DOCTYPE html", ignoreCase = true)) {
                    return@withContext Result.success(code)
                }
            } catch (error: Throwable) {
                lastError = error
            }
        }
        return@withContext Result.failure(lastError ?: IllegalStateException("下载插件失败"))
    }

    private fun parseCeruListJson(jsonText: String, preferredBase: String): List<MarketPluginItem> {
        // A root that is not a JSON object throws. That exception reaches the caller's catch,
        // which then tries the next mirror.
        val root = JsonParser.parseString(jsonText).asJsonObject
        // A missing `plugins` key yields an empty list, which the caller treats as "try the next
        // mirror".
        val pluginsArray = root.getAsJsonArray("plugins") ?: return emptyList()
        // The preferred base is removed so it never appears twice in an item's URL list.
        val fallbackBases = MIRROR_BASES.filter { it != preferredBase }
        val items = mutableListOf<MarketPluginItem>()

        for (node in pluginsArray) {
            // Entries that are not objects are skipped silently.
            val obj = node.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            // A JSON null counts as a missing field, so the defaults below apply.
            obj.entrySet().removeIf { it.value.isJsonNull }
            // A blank id or name, or a file not ending in `.ceru.js`, drops the entry. Version,
            // description and author fall back to defaults instead.
            val id = obj.get("id")?.asString?.takeIf { it.isNotBlank() } ?: continue
            val name = obj.get("name")?.asString?.takeIf { it.isNotBlank() } ?: continue
            val version = obj.get("version")?.asString ?: "1.0.0"
            val file = obj.get("file")?.asString?.takeIf { it.endsWith(".ceru.js") } ?: continue
            val description = obj.get("description")?.asString ?: ""
            val author = obj.get("author")?.asString ?: "plugin-author"

            val rawCategory = obj.get("category")?.asString ?: ""
            val idRaw = id.removePrefix("ceru.").lowercase()

            // The first matching branch wins. For example, id `ceru.djfm` matches the DJ pattern
            // before the radio pattern and becomes DJ电音. `ceru.qingting` with category `music`
            // hits the radio pattern before the common/music rule.
            val category = when {
                idRaw in POPULAR_IDS -> "常用音乐"
                rawCategory.startsWith("dj", ignoreCase = true) -> "DJ电音"
                Regex("dj|mix|dianyinge|edm|hy57", RegexOption.IGNORE_CASE).containsMatchIn(idRaw)
                    -> "DJ电音"
                rawCategory.equals("radio", ignoreCase = true) -> "听书电台"
                Regex("ximalaya|qingting|radio|fm|ting|cctv|xiangsheng|pingshu|fanqie|lrts|missevan|lizhi|bokan", RegexOption.IGNORE_CASE)
                    .containsMatchIn(idRaw) -> "听书电台"
                // `common` and `music` map to 其他. Any other non-blank category is kept verbatim as
                // its own group.
                rawCategory.equals("common", ignoreCase = true) || rawCategory.equals("music", ignoreCase = true) -> "其他"
                rawCategory.isNotBlank() -> rawCategory
                else -> "其他"
            }

            // Non-primitive array elements are dropped. If nothing remains, or the key is missing,
            // the default 128k/320k is used.
            val qualities = when (val qualityNode = obj.getAsJsonArray("qualities")) {
                null -> listOf("128k", "320k")
                else -> qualityNode.mapNotNull { if (it.isJsonPrimitive) it.asString else null }
                    .takeIf { it.isNotEmpty() } ?: listOf("128k", "320k")
            }

            items.add(MarketPluginItem(
                id = id,
                name = name,
                version = version,
                file = file,
                description = description,
                author = author,
                category = category,
                format = "ceru_v2",
                qualities = qualities,
                downloadUrl = preferredBase + "ceru-plugins/" + file,
                fallbackUrls = fallbackBases.map { it + "ceru-plugins/" + file }
            ))
        }

        // 热门音乐置顶
        val hot = listOf("ceru.qq", "ceru.kuwo", "ceru.netease", "ceru.kugou", "ceru.migu", "ceru.qishui")
        // Hot ids sort by their position, 0 to 5; all others get key 100 and are then ordered by
        // name. For example, `ceru.kuwo` (key 1) lands second and `ceru.5sing` falls among the
        // rest by name.
        return items.sortedWith(
            compareBy<MarketPluginItem> { idx -> hot.indexOf(idx.id).let { if (it >= 0) it else 100 } }
                .thenBy { it.name }
        )
    }
}
