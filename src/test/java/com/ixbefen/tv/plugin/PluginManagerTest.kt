/*
 * Tests PluginManager's import, format detection and the calls it forwards to JS plugins, against
 * a MockWebServer that plays every outside service. The dispatcher records each request and
 * answers from the two-song map: search by title substring, stream URLs only for 128k, LRC lyrics,
 * one chart and one playlist, and the ceru plugin text itself. Three plugin texts, in the ceru_v2,
 * lx and cr styles, all point at that server through base. The ceru one uses the runtime's crypto
 * and HTTP helpers, so the Kotlin side can recompute digests and inspect headers.
 */
package com.ixbefen.tv.plugin

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ixbefen.tv.io
import com.ixbefen.tv.data.db.CeruDatabase
import com.ixbefen.tv.data.model.PluginRecord
import com.ixbefen.tv.data.model.SongItem
import com.ixbefen.tv.stubs.GraalRobolectricRunner
import com.ixbefen.tv.stubs.ShadowJsWebView
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(GraalRobolectricRunner::class)
@Config(application = Application::class)
class PluginManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(app, CeruDatabase::class.java).build()
    private val songs = mapOf("s1" to "Sunny Day", "s2" to "Rainy Night")
    /**
     * The dispatcher runs on server threads while the test reads the list, so a thread-safe list
     * is used.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server: MockWebServer = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                // HEAD requests get an empty 200 before any path handling, which lets the lyric
                // probe succeed without a body.
                if (request.method == "HEAD") return MockResponse()
                val url = request.requestUrl!!
                fun json(s: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(s)
                fun list(ids: Collection<String>) = json(ids.joinToString(",", "[", "]") { """{"id":"$it","name":"${songs[it]}","singer":"Jay"}""" })
                val seg = url.pathSegments
                return when (seg[0]) {
                    "search" -> url.queryParameter("q")!!.let { q -> list(songs.filterValues { q.contains(it, true) || it.contains(q, true) }.keys) }
                    "url" -> if (url.queryParameter("q") == "128k") json("""{"url":"$base/audio/${url.queryParameter("id")}.mp3"}""") else MockResponse().setResponseCode(403)
                    "lyric" -> MockResponse().setBody("[00:01.00]${songs[seg[1]]}")
                    "charts" -> json("""[{"id":"hot","name":"Hot"}]""")
                    "playlists" -> json("""[{"id":"mix","name":"Mix"}]""")
                    "list" -> list(if (seg[1] == "hot") listOf("s1", "s2") else listOf("s2"))
                    "plugin.js" -> MockResponse().setBody(ceru)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        start()
    }
    /**
     * The trailing slash is dropped so that "$base/audio/..." joins with a single slash.
     */
    private val base: String = server.url("/").toString().removeSuffix("/")
    private val http = OkHttpClient()
    private val runtime = JsPluginRuntime(app, http)
    private val manager = PluginManager(pluginDao = db.pluginDao(), runtime = runtime, httpClient = http, marketRepository = PluginMarketRepository(http))

    /**
     * The manifest declares one provider, ceru.wy, with two qualities. Search encrypts and
     * decrypts the query with AES, HMACs it and hashes it, then sends all the results as query
     * parameters so the test can check them. Lyrics sends HEAD before the raw GET.
     */
    private val ceru: String = """
        const crypto = require('crypto');
        exports.manifest = { id: 'test.wy', name: 'Test WY', version: '1.2.0', author: 'tester',
          contributes: { providers: [{ id: 'ceru.wy', name: 'Test WY', qualities: ['128k', '320k'] }] } };
        exports.activate = async (ctx) => {
          const http = ctx.http.create({ baseURL: '$base' });
          const track = s => ({ ref: { kind: 'track', id: s.id }, title: s.name, artists: [{ name: s.singer }] });
          const songs = async (path, query) => (await http.get(path, { query })).map(track);
          const aes = (c, data, inEnc, outEnc) => { c.update(data, inEnc); return c.final(outEnc); };
          ctx.providers.register('ceru.wy', {
            tracks: {
              search: async (q) => {
                const enc = aes(crypto.createCipheriv('aes-128-cbc', 'k'.repeat(16), 'i'.repeat(16)), q.query, 'utf8', 'base64');
                const dec = aes(crypto.createDecipheriv('aes-128-cbc', 'k'.repeat(16), 'i'.repeat(16)), enc, 'base64', 'utf8');
                const mac = crypto.createHmac('sha256', 'key').update(q.query).digest('hex');
                return { items: await songs('/search', { q: q.query, md5: crypto.md5(q.query), mac, enc, dec }) };
              },
              resolve: async (ref, quality) => ({ url: (await http.get('/url', { query: { id: ref.id, q: quality } })).url }),
              lyrics: async (ref) => {
                await http.request('/lyric/' + ref.id, { method: 'HEAD' });
                return { rawLrc: (await http.request('/lyric/' + ref.id, { raw: true })).data };
              }
            },
            charts: { list: async () => (await http.get('/charts')).map(c => ({ ref: { kind: 'chart', id: c.id }, title: c.name })),
                      getTracks: async (ref) => ({ items: await songs('/list/' + ref.id) }) },
            playlists: { list: async () => (await http.get('/playlists')).map(p => ({ ref: { kind: 'playlist', id: p.id }, title: p.name })),
                         get: async (ref) => ({ items: await songs('/list/' + ref.id) }) }
          });
        };
    """.trimIndent()
    /**
     * The name comes from the header comment and the sources from the inited event. The request
     * handler returns one URL for any quality.
     */
    private val lx = """
        // @name LX Test
        lx.on(lx.EVENT_NAMES.request, async ({ action, info }) => '$base/audio/' + info.musicInfo.songmid + '.mp3');
        lx.send(lx.EVENT_NAMES.inited, { sources: { kw: { type: 'music', qualitys: ['128k', 'flac'] } } });
    """.trimIndent()
    /**
     * A cr plugin with a single tx source whose musicUrl always points at the mock audio path.
     */
    private val cr = """
        module.exports = { pluginInfo: { name: 'CR Test', version: '2.0.0' }, sources: { tx: { name: 'TX', qualities: ['320k'] } },
          musicUrl: async (source, info, quality) => ({ url: '$base/audio/' + info.songmid + '.mp3' }) };
    """.trimIndent()

    @After fun tearDown() {
        ShadowJsWebView.reset()
        server.shutdown()
        db.close()
    }

    /**
     * Waits up to 10 s until the plugins flow lists the new record, so later steps see it.
     */
    private fun import(code: String, id: String? = null): PluginRecord = io {
        val record = manager.importFromCode(code, preferredId = id).getOrThrow()
        withTimeout(10_000) { manager.plugins.first { list -> list.any { it.id == record.id } } }
        record
    }

    private val song = SongItem(songmid = "s1", source = "wy", name = "Sunny Day", singer = "Jay")

    @Test fun importSearchResolveAndLyricThroughCeruPlugin() {
        val p = import(ceru)
        // The first plugin imported in a test is expected to become active.
        assertEquals(listOf("ceru_v2", "Test WY", "1.2.0", "true"), listOf(p.format, p.name, p.version, "${p.isActive}"))
        // The provider id ceru.wy must surface as the source "wy" with both qualities.
        assertEquals(listOf("wy" to listOf("128k", "320k")), p.sources.map { it.sourceId to it.qualities })
        assertEquals(ceru, io { db.pluginDao().getById(p.id) }!!.code)

        assertEquals(listOf("s1" to "Sunny Day"), io { manager.searchBySource("sunny", "wy") }.map { it.songmid to it.name })
        // single() also checks that exactly one search request was made.
        val search = requests.single { it.requestUrl!!.encodedPath == "/search" }
        assertTrue(search.getHeader("User-Agent")!!.startsWith("Mozilla/5.0"))
        val q = search.requestUrl!!
        val key = SecretKeySpec("k".repeat(16).toByteArray(), "AES")
        // Node's aes-128-cbc pads with PKCS#7 by default, which Java names PKCS5Padding for AES,
        // so both sides produce the same Base64 text.
        val aes = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, key, IvParameterSpec("i".repeat(16).toByteArray())) }
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("key".toByteArray(), "HmacSHA256")) }
        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
        assertEquals(hex(MessageDigest.getInstance("MD5").digest("sunny".toByteArray())), q.queryParameter("md5"))
        assertEquals(hex(mac.doFinal("sunny".toByteArray())), q.queryParameter("mac"))
        assertEquals(Base64.getEncoder().encodeToString(aes.doFinal("sunny".toByteArray())), q.queryParameter("enc"))
        // dec is the decryption of enc, so the round trip must give back the original query.
        assertEquals("sunny", q.queryParameter("dec"))

        // Asks for 320k, but the server refuses it, so the stream must come back as 128k. The next
        // assertion confirms 320k was tried first.
        val stream = io { manager.resolveMusicStream(song, "320k") }.getOrThrow()
        assertEquals(listOf("$base/audio/s1.mp3", "128k", "Test WY"), listOf(stream.url, stream.quality, stream.pluginName))
        assertTrue(requests.any { it.requestUrl!!.queryParameter("q") == "320k" })
        assertEquals("[00:01.00]Sunny Day", io { manager.resolvePluginLyric(song) })
        // The lyrics handler's HEAD must come before its GET, and the request list keeps arrival
        // order.
        assertEquals(listOf("HEAD", "GET"), requests.filter { it.path == "/lyric/s1" }.map { it.method })
    }

    @Test fun discoverChartsPlaylistsAndTheirTracks() {
        import(ceru)
        val chart = io { manager.getDiscoverCharts("wy") }.single()
        // The chart's flag is true, and the chart "hot" yields both songs. The playlist "mix" is
        // not a chart and yields only s2.
        assertEquals(listOf("hot", "Hot", "true"), listOf(chart.id, chart.name, "${chart.isChart}"))
        assertEquals(listOf("s1", "s2"), io { manager.getDiscoverCollectionTracks(chart) }.map { it.songmid })
        val playlist = io { manager.getDiscoverPlaylists("wy") }.single()
        assertEquals(listOf("mix", "false"), listOf(playlist.id, "${playlist.isChart}"))
        assertEquals(listOf("Rainy Night"), io { manager.getDiscoverCollectionTracks(playlist) }.map { it.name })
    }

    @Test fun lxAndCrPluginsAreRecognisedAndThrowingCodeShowsInErrors() {
        val l = import(lx)
        // lx is the first import in this test and becomes active. The later cr import must stay
        // inactive.
        assertEquals(listOf("lx", "LX Test", "true"), listOf(l.format, l.name, "${l.isActive}"))
        assertEquals(listOf("kw" to listOf("128k", "flac")), l.sources.map { it.sourceId to it.qualities })
        val c = import(cr)
        assertEquals(listOf("cr", "CR Test", "2.0.0", "false"), listOf(c.format, c.name, c.version, "${c.isActive}"))
        assertEquals(listOf("tx" to listOf("320k")), c.sources.map { it.sourceId to it.qualities })
        val kw = song.copy(source = "kw", songmid = "k9")
        // The kw song resolves through the lx plugin even at flac, because its handler ignores
        // quality.
        assertEquals("$base/audio/k9.mp3", io { manager.resolveMusicStream(kw, "flac") }.getOrThrow().url)

        // Code that throws while loading makes the import fail, and the thrown message is recorded
        // under preferredId.
        assertTrue(io { manager.importFromCode("throw new Error('boom')", preferredId = "bad") }.isFailure)
        assertEquals("boom", manager.pluginErrors.value["bad"])
    }

    @Test fun importFromUrl() {
        // The surrounding spaces must be trimmed, and the URL is kept as sourceUrl.
        val p = io { manager.importFromUrl(" $base/plugin.js ") }.getOrThrow()
        assertEquals(listOf("ceru_v2", "$base/plugin.js"), listOf(p.format, p.sourceUrl))
        assertEquals("ATMusicTV/1.0", requests.single { it.path == "/plugin.js" }.getHeader("User-Agent"))
        // A 404 download fails with the status in the message, and a non-HTTP scheme fails with
        // IllegalArgumentException. The final count shows that only the successful import was
        // stored.
        assertTrue(io { manager.importFromUrl("$base/missing.js") }.exceptionOrNull()!!.message!!.contains("404"))
        assertTrue(io { manager.importFromUrl("ftp://host/p.js") }.exceptionOrNull() is IllegalArgumentException)
        assertEquals(1, io { db.pluginDao().getAll() }.size)
    }

    @Test fun testReloadAndDelete() {
        val p = import(ceru)
        val c = import(cr)
        // Expects the test report prefix, the wy/128k pair and a stream URL on the mock server for
        // the song that the test search picks.
        assertTrue(io { manager.testPlugin(p) }.getOrThrow().startsWith("测试通过 [wy/128k] -> $base/audio/186016.mp3"))
        assertTrue(io { manager.reloadPlugin(p) }.isSuccess)
        // After a reload the plugin still answers searches: "rainy" matches only "Rainy Night".
        assertEquals(1, io { manager.searchBySource("rainy", "wy") }.size)
        io { manager.deletePlugin(p.id) }
        // Deleting the active ceru plugin leaves only cr, which must then be active.
        assertEquals(listOf(c.id to true), io { db.pluginDao().getAll() }.map { it.id to it.isActive })
    }
}
