/*
 * Drives LanPluginServer over real HTTP on loopback, backed by a PluginManager that uses an
 * in-memory Room database and a JavaScript plugin runtime; GraalRobolectricRunner is what lets
 * that runtime execute the plugins. The tests cover the console page, importing plugins by pasted
 * code and by URL, activating, testing and deleting them, playback status, and remote search and
 * control commands arriving on remoteCommands. A final test checks the Origin rule and that a
 * broken client connection leaves the server working. Each instance starts its own server while
 * being constructed; tearDown stops it and releases the JS shadow, the file server and the
 * database.
 */
package com.ixbefen.tv.server

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixbefen.tv.io
import com.ixbefen.tv.data.db.CeruDatabase
import com.ixbefen.tv.plugin.JsPluginRuntime
import com.ixbefen.tv.plugin.PluginManager
import com.ixbefen.tv.plugin.PluginMarketRepository
import com.ixbefen.tv.stubs.GraalRobolectricRunner
import com.ixbefen.tv.stubs.ShadowJsWebView
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(GraalRobolectricRunner::class)
@Config(application = Application::class)
class LanPluginServerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(app, CeruDatabase::class.java).build()
    private val http = OkHttpClient()
    private val manager = PluginManager(
        pluginDao = db.pluginDao(), runtime = JsPluginRuntime(app, http), httpClient = http,
        marketRepository = PluginMarketRepository(http)
    )
    /**
     * The lambda passed to the server reads this var on every status request, so reassigning it
     * changes what /api/remote/status reports.
     */
    private var snapshot = RemotePlaybackSnapshot(title = "晴天", singer = "周杰伦", isPlaying = true, quality = "320k")
    private val server = LanPluginServer(pluginManager = manager, getPlaybackSnapshot = { snapshot }).also { it.start() }
    private val base = "http://127.0.0.1:" + runBlocking {
        withTimeout(10_000) { server.serverUrl.first { it.isNotEmpty() } }
    }.substringAfterLast(':')
    /**
     * Serves plugin source for the import-by-URL case; each request consumes one enqueued
     * response.
     */
    private val files = MockWebServer()

    /**
     * A minimal plugin with one wy source. Its musicUrl builds the URL from the song's songmid,
     * which is how the test endpoint's message exposes which songmid the server chose.
     */
    private fun plugin(name: String) = """
        module.exports = { pluginInfo: { name: '$name', version: '1.0.0' }, sources: { wy: { name: 'WY', qualities: ['128k'] } },
          musicUrl: async (source, info, quality) => ({ url: 'http://127.0.0.1/audio/' + info.songmid + '.mp3' }) };
    """.trimIndent()

    @After fun tearDown() {
        server.stop()
        ShadowJsWebView.reset()
        files.shutdown()
        db.close()
    }

    /**
     * Sends JSON as a POST when a body is given, otherwise a GET, with an optional Origin header;
     * returns the status and the full body text.
     */
    private fun call(path: String, body: String? = null, origin: String? = null): Pair<Int, String> = io {
        val request = Request.Builder().url(base + path)
        if (body != null) request.post(body.toRequestBody("application/json".toMediaType()))
        if (origin != null) request.header("Origin", origin)
        http.newCall(request.build()).execute().use { it.code to it.body!!.string() }
    }

    private fun json(path: String, body: String? = null): JsonObject = JsonParser.parseString(call(path, body).second).asJsonObject

    private fun listed(): List<Pair<String, Boolean>> =
        json("/api/plugins").getAsJsonArray("plugins").map { it.asJsonObject }.map { it["name"].asString to it["isActive"].asBoolean }

    /**
     * Imports and deletions are not visible in manager.plugins at once, so callers wait for the
     * expected count before reading /api/plugins.
     */
    private fun awaitPlugins(count: Int) = io { withTimeout(10_000) { manager.plugins.first { it.size == count } } }

    @Test fun consolePagePluginsAndUnknownPath() {
        val (status, page) = call("/")
        assertEquals(200, status)
        assertTrue(page.contains("/api/remote/control"))
        assertEquals(404, call("/api/nothing").first)

        // Gson escapes the JavaScript source into a JSON string, so quotes and newlines in the
        // code survive the request body.
        val byCode = json("/api/plugin/code", """{"name":"粘贴.js","code":${Gson().toJson(plugin("Pasted"))}}""")
        assertTrue(byCode.toString(), byCode["ok"].asBoolean)
        files.enqueue(MockResponse().setBody(plugin("FromUrl")))
        val byUrl = json("/api/plugin/url", """{"url":"${files.url("/p.js")}"}""")
        assertTrue(byUrl.toString(), byUrl["ok"].asBoolean)
        // An empty code field is rejected with 400 and adds no plugin, which is why only two
        // plugins are awaited next.
        assertEquals(400, call("/api/plugin/code", """{"code":""}""").first)
        awaitPlugins(2)
        // The first imported plugin becomes active and the second does not.
        assertEquals(setOf("Pasted" to true, "FromUrl" to false), listed().toSet())

        val urlId = byUrl["id"].asString
        json("/api/plugin/activate", """{"id":"$urlId"}""")
        // Waits for the flow to show the activation before listing; afterwards Pasted must be
        // inactive, so at most one plugin is active.
        io { withTimeout(10_000) { manager.plugins.first { list -> list.any { it.id == urlId && it.isActive } } } }
        assertEquals(setOf("Pasted" to false, "FromUrl" to true), listed().toSet())

        val test = json("/api/plugin/test", """{"id":"$urlId"}""")
        // 186016 is the songmid the server's test request passes to musicUrl; the message ends
        // with three dots after the returned URL.
        assertEquals("测试通过 [wy/128k] -> http://127.0.0.1/audio/186016.mp3...", test["message"].asString)
        assertEquals(404, call("/api/plugin/test", """{"id":"none"}""").first)

        json("/api/plugin/delete", """{"id":"$urlId"}""")
        awaitPlugins(1)
        assertEquals(listOf("Pasted"), listed().map { it.first })
    }

    @Test fun statusSearchPushAndRemoteControl() {
        val playback = json("/api/remote/status").getAsJsonObject("playback")
        assertEquals(listOf("晴天", "周杰伦", "320k", "true"),
            listOf("title", "artist", "quality", "isPlaying").map { playback[it].asString })

        val received = CopyOnWriteArrayList<RemoteCommand>()
        // UNDISPATCHED starts collecting on this thread at once, so the collector is subscribed
        // before the first command is posted; commands sent before that could be missed.
        val collector = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            server.remoteCommands.collect { received.add(it) }
        }
        // A blank keyword gets 400 and emits nothing; the next request's keyword arrives trimmed
        // as 晴天.
        assertEquals(400, call("/api/remote/search", """{"keyword":"  "}""").first)
        call("/api/remote/search", """{"keyword":" 晴天 "}""")
        // Eight actions are sent, but unknown yields no command, and neither does the volume
        // request with "loud" below. That leaves 1 search + 7 controls + 1 SetVolume = 9 expected
        // commands.
        listOf("toggle", "next", "prev", "play", "pause", "volume_up", "volume_down", "unknown")
            .forEach { call("/api/remote/control", """{"action":"$it"}""") }
        call("/api/remote/control", """{"action":"volume","value":"loud"}""")
        call("/api/remote/control", """{"action":"volume","value":140}""")
        io { withTimeout(10_000) { while (received.size < 9) delay(10) } }
        collector.cancel()

        assertEquals(listOf(
            RemoteCommand.Search("晴天"), RemoteCommand.TogglePlayPause, RemoteCommand.Next, RemoteCommand.Previous,
            RemoteCommand.Play, RemoteCommand.Pause, RemoteCommand.AdjustVolume("up"), RemoteCommand.AdjustVolume("down"),
            RemoteCommand.SetVolume(140),
        ), received)
        // up normalises to true and down to false.
        assertEquals(listOf(true, false), received.filterIsInstance<RemoteCommand.AdjustVolume>().map { it.normalizedUp() })
        // The raw value 140 is kept in the command, and normalizedPercent caps it at 100.
        assertEquals(100, (received.last() as RemoteCommand.SetVolume).normalizedPercent())
    }

    /**
     * A foreign Origin gets 403, while the server's own origin is accepted.
     */
    @Test fun onlyTheConsolesOwnPageIsServedAndADroppedClientEndsOnlyItsConnection() {
        val code = """{"code":${Gson().toJson(plugin("Pasted"))}}"""
        assertEquals(403, call("/api/plugin/code", code, origin = "http://example.com").first)
        assertEquals(200, call("/api/plugin/code", code, origin = base).first)
        awaitPlugins(1)

        // a client that resets its connection in the middle of its request
        Socket("127.0.0.1", base.substringAfterLast(':').toInt()).use {
            // The headers promise a 99-byte body that never comes; linger 0 makes close() reset
            // the connection instead of ending it cleanly.
            it.getOutputStream().write("POST /api/plugin/code HTTP/1.1\r\nContent-Length: 99\r\n\r\n".toByteArray())
            it.setSoLinger(true, 0)
        }
        // Gives the server time to handle the reset. The listing must then still answer with only
        // the one active plugin, so the partial request neither added anything nor stopped the
        // server.
        Thread.sleep(300)
        assertEquals(listOf("Pasted" to true), listed())
    }
}
