/*
 * Sends every call through request, which builds the URL with url, adds browser headers, runs on
 * the IO dispatcher and parses the body as a JSON object. The mapping code reads fields through
 * obj, objects and str, which give null, an empty list or "" for missing or mistyped fields, so a
 * partial response still yields items. The non-search members wrap their bodies in orEmpty, and
 * its fallback value is what callers get on any exception. search only picks and combines the
 * per-source searches.
 */
package com.ixbefen.tv.sdk

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixbefen.tv.data.model.LyricResult
import com.ixbefen.tv.data.model.PlaylistSummary
import com.ixbefen.tv.data.model.SongItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * The built-in client for the official wy (NetEase), kw (Kuwo) and kg (Kugou) public web APIs.
 * searchWy/Kw/Kg throw on failure; the other members give an empty result instead.
 */
class MusicSdkRepository(private val httpClient: OkHttpClient) {
    companion object {
        private const val WY = "https://music.163.com"
        private const val KW_SEARCH = "http://search.kuwo.cn"
        private const val KW_MOBILE = "http://m.kuwo.cn"
        private const val KW_IMG = "https://img4.kuwo.cn"
        private const val KG_SEARCH = "http://mobilecdn.kugou.com"
        /**
         * Every request sends this desktop browser User-Agent.
         */
        private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36"
    }

    // "all" searches wy, kw and kg in parallel and concatenates them in that order; an unknown
    // source or a blank keyword gives nothing.
    suspend fun search(keyword: String, source: String, page: Int = 1, limit: Int = 30): List<SongItem> {
        // A keyword of only whitespace counts as blank. The source is matched without regard to
        // case.
        val q = keyword.trim()
        if (q.isEmpty()) return emptyList()
        return when (source.lowercase()) {
            "all" -> coroutineScope {
                // awaitAll returns results in list order, so the combined list is wy, then kw,
                // then kg, whichever finishes first.
                listOf(
                    async { searchWyOrEmpty(this@MusicSdkRepository, q, page, limit) },
                    async { searchKwOrEmpty(this@MusicSdkRepository, q, page, limit) },
                    async { searchKgOrEmpty(this@MusicSdkRepository, q, page, limit) },
                ).awaitAll().flatten()
            }
            "wy" -> searchWyOrEmpty(this, q, page, limit)
            "kw" -> searchKwOrEmpty(this, q, page, limit)
            "kg" -> searchKgOrEmpty(this, q, page, limit)
            else -> emptyList()
        }
    }

    suspend fun searchWy(keyword: String, page: Int, limit: Int): List<SongItem> {
        // offset counts items from zero: page 2 with limit 30 asks from item 30. This is the only
        // POST here; the search terms go in a form body.
        val form = mapOf("s" to keyword, "type" to "1", "offset" to "${(page - 1) * limit}", "limit" to "$limit")
        val json = request(WY, "/api/cloudsearch/pc", form = form)
        return json.obj("result")?.objects("songs").orEmpty().map { wySong(it) }
    }

    suspend fun searchKw(keyword: String, page: Int, limit: Int): List<SongItem> {
        // pn is a zero-based page, so page 1 sends 0.
        val json = request(
            KW_SEARCH, "/r.s", "all" to keyword, "ft" to "music", "client" to "kt", "pn" to page - 1, "rn" to limit,
            "rformat" to "json", "encoding" to "utf8", "vermerge" to 1, "mobi" to 1,
        )
        return json.objects("abslist").map {
            val pic = it.str("web_albumpic_short")
            // The bare id, with the "MUSIC_" prefix removed, is what the kw lyric call later sends
            // as musicId. DURATION is read as seconds. Only the first "120/" in the short cover
            // path becomes "500/", and an empty path gives no image rather than a bare origin.
            SongItem(
                songmid = it.str("MUSICRID").removePrefix("MUSIC_"),
                source = "kw",
                name = it.str("SONGNAME"),
                singer = it.str("ARTIST"),
                albumName = it.str("ALBUM"),
                albumId = it.str("ALBUMID"),
                interval = formatInterval(it.str("DURATION").toLongOrNull() ?: 0L),
                img = if (pic.isBlank()) "" else url(KW_IMG, "/star/albumcover/" + pic.replaceFirst("120/", "500/")),
            )
        }
    }

    suspend fun searchKg(keyword: String, page: Int, limit: Int): List<SongItem> {
        // Unlike kw, the page number is passed through unchanged.
        val json = request(
            KG_SEARCH, "/api/v3/search/song", "format" to "json", "keyword" to keyword, "page" to page,
            "pagesize" to limit, "showtype" to 1,
        )
        return json.obj("data")?.objects("info").orEmpty().map {
            // The hash serves as both songmid and hash. The cover's {size} placeholder is filled
            // with 480, and a missing trans_param gives no cover.
            SongItem(
                songmid = it.str("hash"),
                source = "kg",
                name = it.str("songname"),
                singer = it.str("singername"),
                albumName = it.str("album_name"),
                albumId = it.str("album_id"),
                interval = formatInterval(it.str("duration").toLongOrNull() ?: 0L),
                img = it.obj("trans_param")?.str("union_cover").orEmpty().replace("{size}", "480"),
                hash = it.str("hash"),
            )
        }
    }

    // Only wy has charts here.
    suspend fun getCharts(source: String = "wy"): List<PlaylistSummary> = orEmpty(emptyList()) {
        // Any other source returns at once without a request.
        if (!source.equals("wy", true)) return@orEmpty emptyList()
        request(WY, "/api/toplist").objects("list").map { wyPlaylist(it).copy(isChart = true) }
    }

    // Only wy has tagged playlists here; "全部" or a blank tag means every tag.
    suspend fun getPlaylists(tag: String, source: String = "wy"): List<PlaylistSummary> = orEmpty(emptyList()) {
        if (!source.equals("wy", true)) return@orEmpty emptyList()
        // Only the first 30 playlists in hot order are fetched; there is no paging.
        request(WY, "/api/playlist/list", "cat" to tag.ifBlank { "全部" }, "order" to "hot", "offset" to 0, "limit" to 30)
            .objects("playlists").map { wyPlaylist(it) }
    }

    // A wy playlist or chart with its songs; a failure gives no summary and no songs.
    suspend fun getPlaylistSongs(id: String): Pair<PlaylistSummary?, List<SongItem>> = orEmpty(null to emptyList()) {
        // A response without a playlist object is handled the same way as a failure.
        val playlist = request(WY, "/api/v6/playlist/detail", "id" to id, "n" to 1000).obj("playlist")
            ?: return@orEmpty null to emptyList()
        wyPlaylist(playlist) to playlist.objects("tracks").map { wySong(it) }
    }

    suspend fun getHotSearchWords(): List<String> = orEmpty(emptyList()) {
        // Blank entries are dropped.
        request(WY, "/api/search/hot", "type" to 1111).obj("result")?.objects("hots").orEmpty()
            .map { it.str("first") }.filter { it.isNotBlank() }
    }

    // The lyric and its translation for a wy or kw song, parsed; other sources give none.
    suspend fun getLyric(song: SongItem): LyricResult = orEmpty(LyricResult()) {
        when (song.source.lowercase()) {
            "wy" -> {
                // The lyric and translation come from lrc and tlyric. A missing one reaches the
                // parser as null.
                val json = request(WY, "/api/song/lyric", "id" to song.songmid, "lv" to -1, "kv" to -1, "tv" to -1)
                LyricParser.parse(json.obj("lrc")?.str("lyric"), json.obj("tlyric")?.str("lyric"))
            }
            "kw" -> {
                // kw lists a translated line right after its original, with the same time.
                val lines = request(KW_MOBILE, "/newh5/singles/songinfoandlrc", "musicId" to song.songmid, "httpsStatus" to 1)
                    .obj("data")?.objects("lrclist").orEmpty()
                    .map { (it.str("time").toDoubleOrNull() ?: 0.0) to it.str("lineLyric") }
                val lyric = StringBuilder()
                val translation = StringBuilder()
                // Only the line directly before is compared. Lines at 12.5 "A", 12.5 "B" and 15.0
                // "C" put A and C in the lyric and B in the translation, each prefixed by its LRC
                // time. A third line at 12.5 would also go to the translation.
                lines.forEachIndexed { i, (time, text) ->
                    val target = if (i > 0 && lines[i - 1].first == time) translation else lyric
                    target.append(formatLrcTime(time)).append(text).append('\n')
                }
                LyricParser.parse(lyric.toString(), translation.toString())
            }
            else -> LyricResult()
        }
    }

    /**
     * dt is in milliseconds and is cut to whole seconds. Artists are joined with "、". A numeric id
     * is read as its text.
     */
    private fun wySong(it: JsonObject): SongItem {
        val album = it.obj("al")
        return SongItem(
            songmid = it.str("id"),
            source = "wy",
            name = it.str("name"),
            singer = it.objects("ar").joinToString("、") { a -> a.str("name") },
            albumName = album?.str("name").orEmpty(),
            albumId = album?.str("id").orEmpty(),
            interval = formatInterval((it.str("dt").toLongOrNull() ?: 0L) / 1000),
            img = album?.str("picUrl").orEmpty(),
        )
    }

    /**
     * playCount is kept as text. A trackCount that is not an integer gives 0.
     */
    private fun wyPlaylist(it: JsonObject) = PlaylistSummary(
        id = it.str("id"),
        name = it.str("name"),
        img = it.str("coverImgUrl"),
        author = it.obj("creator")?.str("nickname").orEmpty(),
        playCount = it.str("playCount"),
        trackCount = it.str("trackCount").toIntOrNull() ?: 0,
        description = it.str("description"),
        source = "wy",
    )

    /**
     * Any exception from block, HTTP and JSON errors from request among them, gives the empty
     * value.
     */
    private suspend fun <T> orEmpty(empty: T, block: suspend () -> T): T =
        runCatching { block() }.getOrDefault(empty)

    // The one place that builds the services' URLs: `ixbefen.music.base` replaces every origin.
    private fun url(origin: String, path: String, vararg query: Pair<String, Any>): String {
        // When the property is set, it replaces every origin (with trailing slashes trimmed), so
        // all three services go to one host; paths and queries stay the same. toHttpUrl throws if
        // the joined string is not a valid http or https URL.
        val base = System.getProperty("ixbefen.music.base")?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: origin
        // addQueryParameter encodes each value after toString, so "pn" to 0 becomes pn=0.
        return (base + path).toHttpUrl().newBuilder()
            .apply { query.forEach { (k, v) -> addQueryParameter(k, v.toString()) } }
            .build().toString()
    }

    private suspend fun request(
        origin: String,
        path: String,
        vararg query: Pair<String, Any>,
        form: Map<String, String>? = null,
    ): JsonObject = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(url(origin, path, *query)).header("User-Agent", USER_AGENT)
        // The Referer is chosen by comparing with the constant origin, so wy requests keep it even
        // when the base property redirects them.
        if (origin == WY) builder.header("Referer", "$WY/")
        // A form turns the request into a POST; without one it stays a GET.
        if (form != null) builder.post(FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build())
        // use closes the response even when the status check throws.
        httpClient.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $path")
            // A missing or empty body, or JSON that is not an object, throws here and reaches the
            // caller or orEmpty.
            JsonParser.parseString(response.body?.string().orEmpty()).asJsonObject
        }
    }

    /**
     * Minutes are not capped at 59: 245 gives "04:05" and 3700 gives "61:40".
     */
    private fun formatInterval(seconds: Long) = "%02d:%02d".format(seconds / 60, seconds % 60)

    private fun formatLrcTime(seconds: Double): String {
        val ms = Math.round(seconds * 1000)
        // 83.456 s becomes 83456 ms and then "[01:23.45]". The last field is hundredths,
        // truncated.
        return "[%02d:%02d.%02d]".format(ms / 60_000, ms / 1000 % 60, ms % 1000 / 10)
    }

    /**
     * Null when the key is missing or its value is not an object.
     */
    private fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * Elements of the array that are not objects are skipped rather than failing the whole list.
     */
    private fun JsonObject.objects(key: String): List<JsonObject> =
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject }.orEmpty()

    /**
     * Numbers and booleans come back as their text, so numeric ids work. Null, objects and arrays
     * give "".
     */
    private fun JsonObject.str(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.let(JsonElement::getAsString).orEmpty()
}
