// Stand-in part of OutsideServers: the official wy/kw/kg music services (search, charts, playlists, lyrics, audio, covers).
package com.ixbefen.tv.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * Answers the paths and JSON shapes MusicSdkRepository uses, from the small catalogue below:
 * wy `/api/cloudsearch/pc`, `/api/toplist`, `/api/playlist/list`, `/api/v6/playlist/detail`,
 * `/api/search/hot`, `/api/song/lyric`; kw `/r.s`, `/newh5/singles/songinfoandlrc`;
 * kg `/api/v3/search/song`. Each song's audio is `/media/<source>/<id>.wav` (a generated tone of the
 * song's duration) and its cover `/media/<source>/<id>.png` (kw: `/star/albumcover/500/<id>.png`,
 * kg: `/media/kg/<size>/<hash>.png`), generated on request.
 */
object MusicServiceStub {
    class Song(
        val source: String, val id: String, val name: String, val singer: String, val album: String,
        val seconds: Int, val heat: Int, val title: String,
    ) {
        val albumId = "${source}al" + Math.floorMod(album.hashCode(), 100_000)
        val lyric: String get() = lines { t, _ -> t }
        val translation: String get() = lines { _, tr -> tr }

        // Three timed lines: the title, a verse and a chorus, each with its English translation.
        private fun lines(pick: (String, String) -> String): String {
            val texts = listOf("$name - $singer" to title, "$name，第一段" to "$title, verse one", "$name，副歌" to "$title, chorus")
            return texts.mapIndexed { i, (t, tr) ->
                val ms = i * seconds * 1000L / texts.size
                "[%02d:%02d.%02d]%s".format(ms / 60_000, ms / 1000 % 60, ms % 1000 / 10, pick(t, tr))
            }.joinToString("\n", prefix = "[ti:$name]\n[ar:$singer]\n")
        }
    }

    class Playlist(
        val id: Long, val name: String, val tags: List<String>, val creator: String, val playCount: Long,
        val description: String, val songIds: List<String>, val updateFrequency: String = "",
    )

    private fun kgHash(name: String, singer: String) =
        MessageDigest.getInstance("MD5").digest("kg/$name/$singer".toByteArray()).joinToString("") { "%02X".format(it) }

    val songs: List<Song> = listOf(
        Song("wy", "1901", "晴天", "周杰伦", "叶惠美", 6, 98, "Sunny Day"),
        Song("wy", "1902", "稻香", "周杰伦", "魔杰座", 5, 90, "Fragrance of Rice"),
        Song("wy", "1903", "后来", "刘若英", "我等你", 5, 80, "Later"),
        Song("wy", "1904", "小幸运", "田馥甄", "我的少女时代", 4, 85, "A Little Happiness"),
        Song("wy", "1905", "平凡之路", "朴树", "猎户星座", 6, 75, "The Ordinary Road"),
        Song("kw", "2801", "晴天", "周杰伦", "叶惠美", 6, 97, "Sunny Day"),
        Song("kw", "2802", "后来", "刘若英", "我等你", 5, 79, "Later"),
        Song("kw", "2803", "夜曲", "周杰伦", "十一月的萧邦", 5, 88, "Nocturne"),
        Song("kw", "2804", "成都", "赵雷", "无法长大", 4, 70, "Chengdu"),
        Song("kg", kgHash("晴天", "周杰伦"), "晴天", "周杰伦", "叶惠美", 6, 96, "Sunny Day"),
        Song("kg", kgHash("稻香", "周杰伦"), "稻香", "周杰伦", "魔杰座", 5, 89, "Fragrance of Rice"),
        Song("kg", kgHash("海阔天空", "Beyond"), "海阔天空", "Beyond", "乐与怒", 6, 86, "Boundless Sky"),
    )

    private val wySongs = songs.filter { it.source == "wy" }

    val charts: List<Playlist> = listOf(
        Playlist(19723756, "飙升榜", emptyList(), "网易云音乐", 9_100_000, "热度上升最快的歌曲", listOf("1904", "1905", "1902"), "每天更新"),
        Playlist(3779629, "新歌榜", emptyList(), "网易云音乐", 7_300_000, "最新发行的歌曲", listOf("1905", "1904", "1903"), "每天更新"),
        Playlist(3778678, "热歌榜", emptyList(), "网易云音乐", 12_000_000, "最热门的歌曲", wySongs.sortedByDescending { it.heat }.map { it.id }, "每周四更新"),
    )

    val playlists: List<Playlist> = listOf(
        Playlist(5001, "周杰伦的晴天与稻香", listOf("华语", "流行"), "小雨", 520_000, "两首走不出的夏天", listOf("1901", "1902")),
        Playlist(5002, "那些年的华语金曲", listOf("华语", "怀旧"), "旧时光", 880_000, "一听就回到那些年", listOf("1903", "1901", "1905")),
        Playlist(5003, "民谣与远方", listOf("民谣", "华语"), "背包客", 310_000, "路上的歌", listOf("1905")),
        Playlist(5004, "午后轻音乐", listOf("轻音乐"), "咖啡馆", 150_000, "安静的下午", listOf("1904")),
        Playlist(5005, "流行速递", listOf("流行"), "DJ小北", 640_000, "正在流行", listOf("1904", "1902")),
    )

    private val gson = Gson()

    fun install(server: HttpServer) {
        route(server, "/api/cloudsearch/pc") { ex, p ->
            val hits = find("wy", p["s"]) ?: return@route json(ex, mapOf("code" to 400, "msg" to "s is required"), 400)
            val page = page(hits, p["offset"]?.toIntOrNull() ?: 0, p["limit"]?.toIntOrNull() ?: 30)
            json(ex, mapOf("code" to 200, "result" to mapOf("songCount" to hits.size, "songs" to page.map { wyTrack(ex, it) })))
        }
        route(server, "/r.s") { ex, p ->
            val hits = find("kw", p["all"]) ?: return@route json(ex, mapOf("TOTAL" to "0", "abslist" to emptyList<Any>()))
            val rn = p["rn"]?.toIntOrNull() ?: 30
            val page = page(hits, (p["pn"]?.toIntOrNull() ?: 0) * rn, rn)
            json(ex, mapOf("TOTAL" to "${hits.size}", "SHOW" to "${page.size}", "abslist" to page.map {
                mapOf(
                    "MUSICRID" to "MUSIC_${it.id}", "SONGNAME" to it.name, "ARTIST" to it.singer, "ALBUM" to it.album,
                    "ALBUMID" to it.albumId, "DURATION" to "${it.seconds}", "web_albumpic_short" to "120/${it.id}.png",
                )
            }))
        }
        route(server, "/api/v3/search/song") { ex, p ->
            val hits = find("kg", p["keyword"]) ?: return@route json(ex, mapOf("status" to 0, "errcode" to 20010, "error" to "keyword is required"))
            val size = p["pagesize"]?.toIntOrNull() ?: 30
            val page = page(hits, ((p["page"]?.toIntOrNull() ?: 1) - 1) * size, size)
            json(ex, mapOf("status" to 1, "errcode" to 0, "data" to mapOf("total" to hits.size, "info" to page.map {
                mapOf(
                    "hash" to it.id, "songname" to it.name, "singername" to it.singer, "filename" to "${it.singer} - ${it.name}",
                    "album_name" to it.album, "album_id" to it.albumId, "duration" to it.seconds,
                    "trans_param" to mapOf("union_cover" to "${OutsideServers.origin(ex)}/media/kg/{size}/${it.id}.png"),
                )
            })))
        }
        route(server, "/api/toplist") { ex, _ ->
            json(ex, mapOf("code" to 200, "list" to charts.map { wyPlaylist(ex, it) }))
        }
        route(server, "/api/playlist/list") { ex, p ->
            val cat = p["cat"].orEmpty().ifBlank { "全部" }
            val hits = playlists.filter { cat == "全部" || cat in it.tags }.sortedByDescending { it.playCount }
            val offset = p["offset"]?.toIntOrNull() ?: 0
            val page = page(hits, offset, p["limit"]?.toIntOrNull() ?: 30)
            json(ex, mapOf("code" to 200, "cat" to cat, "total" to hits.size, "more" to (offset + page.size < hits.size), "playlists" to page.map { wyPlaylist(ex, it) }))
        }
        route(server, "/api/v6/playlist/detail") { ex, p ->
            val list = (charts + playlists).firstOrNull { "${it.id}" == p["id"] }
                ?: return@route json(ex, mapOf("code" to 404, "msg" to "playlist not found"))
            val tracks = list.songIds.mapNotNull { id -> wySongs.firstOrNull { it.id == id } }
                .take(p["n"]?.toIntOrNull() ?: 1000)
            json(ex, mapOf("code" to 200, "playlist" to wyPlaylist(ex, list) + ("tracks" to tracks.map { wyTrack(ex, it) })))
        }
        route(server, "/api/search/hot") { ex, _ ->
            // The catalogue's names and singers, the hottest first.
            val words = songs.sortedByDescending { it.heat }.flatMap { listOf(it.name, it.singer) }.distinct()
            json(ex, mapOf("code" to 200, "result" to mapOf("hots" to words.map { mapOf("first" to it, "second" to 1, "iconType" to 0) })))
        }
        route(server, "/api/song/lyric") { ex, p ->
            val song = wySongs.firstOrNull { it.id == p["id"] } ?: return@route json(ex, mapOf("code" to 404, "msg" to "no such song"))
            json(ex, mapOf("code" to 200, "lrc" to mapOf("version" to 1, "lyric" to song.lyric), "tlyric" to mapOf("version" to 1, "lyric" to song.translation)))
        }
        route(server, "/newh5/singles/songinfoandlrc") { ex, p ->
            val song = songs.firstOrNull { it.source == "kw" && it.id == p["musicId"] }
                ?: return@route json(ex, mapOf("status" to 404, "msg" to "no such song", "data" to null))
            // A translated line follows its original with the same time.
            val lrclist = song.lyric.lines().zip(song.translation.lines()).filter { it.first.startsWith("[0") }.flatMap { (l, t) ->
                val m = Regex("""\[(\d+):(\d+\.\d+)](.*)""").find(l)!!.groupValues
                val time = "%.2f".format(java.util.Locale.ROOT, m[1].toInt() * 60 + m[2].toDouble())
                listOf(mapOf("lineLyric" to m[3], "time" to time), mapOf("lineLyric" to t.substringAfter(']'), "time" to time))
            }
            json(ex, mapOf("status" to 200, "data" to mapOf(
                "lrclist" to lrclist,
                "songinfo" to mapOf("songName" to song.name, "artist" to song.singer, "album" to song.album, "duration" to "${song.seconds}"),
            )))
        }
        route(server, "/media/") { ex, _ -> media(ex, ex.requestURI.path.split('/')[2]) }
        route(server, "/star/albumcover/") { ex, _ -> media(ex, "kw") }
    }

    private fun route(server: HttpServer, path: String, handle: (HttpExchange, Map<String, String>) -> Unit) {
        server.createContext(path) { ex ->
            try {
                val params = OutsideServers.query(ex) + if (ex.requestMethod == "POST") OutsideServers.form(ex) else emptyMap()
                handle(ex, params)
            } catch (e: Exception) {
                OutsideServers.sendJson(ex, gson.toJson(mapOf("code" to 500, "msg" to "$e")), 500)
            }
        }
    }

    private fun json(ex: HttpExchange, body: Any, status: Int = 200) = OutsideServers.sendJson(ex, gson.toJson(body), status)

    // Songs of one source whose name, singer and album hold every word of the keyword; null for a blank one.
    private fun find(source: String, keyword: String?): List<Song>? {
        val words = keyword.orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return null
        return songs.filter { s -> s.source == source && words.all { "${s.name} ${s.singer} ${s.album}".lowercase().contains(it) } }
            .sortedByDescending { it.heat }
    }

    private fun <T> page(list: List<T>, offset: Int, limit: Int) =
        if (offset < 0 || limit <= 0 || offset >= list.size) emptyList() else list.subList(offset, min(list.size, offset + limit))

    private fun wyTrack(ex: HttpExchange, s: Song) = mapOf(
        "id" to s.id.toLong(), "name" to s.name, "ar" to listOf(mapOf("id" to Math.floorMod(s.singer.hashCode(), 100_000), "name" to s.singer)),
        "al" to mapOf("id" to s.albumId, "name" to s.album, "picUrl" to "${OutsideServers.origin(ex)}/media/wy/${s.id}.png"), "dt" to s.seconds * 1000,
    )

    private fun wyPlaylist(ex: HttpExchange, p: Playlist) = mapOf(
        "id" to p.id, "name" to p.name, "coverImgUrl" to "${OutsideServers.origin(ex)}/media/wy/${p.songIds.first()}.png",
        "creator" to mapOf("nickname" to p.creator), "playCount" to p.playCount, "trackCount" to p.songIds.size,
        "description" to p.description, "tags" to p.tags, "updateFrequency" to p.updateFrequency,
    )

    // `<id>.wav` or `<id>.png` as the last path segment, for a song of the given source.
    private fun media(ex: HttpExchange, source: String) {
        val file = ex.requestURI.path.substringAfterLast('/')
        val index = songs.indexOfFirst { it.source == source && it.id == file.substringBeforeLast('.') }
        when {
            index < 0 -> OutsideServers.send(ex, 404, ByteArray(0), "text/plain")
            // Where a real service sends the recording, this one synthesises it: a tone of the
            // song's length at 220 Hz plus 55 Hz per catalogue index, so the first song plays at
            // 220 Hz and the fourth at 385 Hz.
            file.endsWith(".wav") -> OutsideServers.send(ex, 200, wav(songs[index].seconds, 220.0 + index * 55), "audio/wav")
            // Covers are drawn here rather than fetched: the hue is the song's index over the 12
            // catalogue songs, so index 0 gets hue 0 and index 6 gets hue 0.5.
            file.endsWith(".png") -> OutsideServers.send(ex, 200, png(index), "image/png")
            else -> OutsideServers.send(ex, 404, ByteArray(0), "text/plain")
        }
    }

    // 16-bit mono PCM WAV: a sine tone with short fades.
    fun wav(seconds: Int, hz: Double, rate: Int = 22_050): ByteArray {
        val samples = seconds * rate
        val buf = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        buf.put("data".toByteArray()).putInt(samples * 2)
        val fade = rate / 50
        for (i in 0 until samples) {
            val gain = min(1.0, min(i, samples - 1 - i).toDouble() / fade)
            buf.putShort((sin(2 * PI * hz * i / rate) * 0.3 * gain * Short.MAX_VALUE).toInt().toShort())
        }
        return buf.array()
    }

    // A square cover in the song's own colour with a lighter disc.
    private fun png(index: Int): ByteArray {
        val size = 240
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        val hue = index / songs.size.toFloat()
        g.color = Color.getHSBColor(hue, 0.6f, 0.55f)
        g.fillRect(0, 0, size, size)
        g.color = Color.getHSBColor(hue, 0.3f, 0.9f)
        g.fillOval(size / 6, size / 6, size * 2 / 3, size * 2 / 3)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
